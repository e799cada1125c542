/*
 * Adapts a barhopper Barcode result to the zzj accessor interface used to fill the ML Kit Barcode
 * type. Plain values such as raw value, display value, format and corner points come straight from
 * the wrapped object. Each structured payload (email, phone, SMS, Wi-Fi, URL, geo point, calendar
 * event, contact, driver license) is copied into the matching Barcode nested class on every call.
 * A payload that is absent in the source gives null, and null entries inside contact arrays are
 * dropped.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.mlkit.vision.barcode.internal.zzj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class zzc implements zzj {
    /**
     * Wrapped detector result; every accessor reads from it and none writes to it, so each call
     * reflects its current fields.
     */
    private final com.google.android.libraries.barhopper.Barcode zza;

    zzc(com.google.android.libraries.barhopper.Barcode barcode) {
        this.zza = barcode;
    }

    /**
     * Converts a date-time field by field and passes null through, so a calendar event with no
     * start or end still converts.
     */
    private static Barcode.CalendarDateTime zzq(com.google.android.libraries.barhopper.Barcode.CalendarDateTime calendarDateTime) {
        if (calendarDateTime == null) {
            return null;
        }
        return new Barcode.CalendarDateTime(calendarDateTime.year, calendarDateTime.month, calendarDateTime.day, calendarDateTime.hours, calendarDateTime.minutes, calendarDateTime.seconds, calendarDateTime.isUtc, calendarDateTime.rawValue);
    }

    @Override
    public final Rect zza() {
        // Calls getBoundingBox rather than reading a field, unlike the other plain accessors.
        return this.zza.getBoundingBox();
    }

    @Override
    public final Point[] zzb() {
        // Returns the wrapped array itself, not a copy, so a caller that changes it also changes
        // the wrapped result.
        return this.zza.cornerPoints;
    }

    @Override
    public final String zzc() {
        return this.zza.rawValue;
    }

    @Override
    public final byte[] zzd() {
        return this.zza.rawBytes;
    }

    @Override
    public final String zze() {
        return this.zza.displayValue;
    }

    @Override
    public final int zzf() {
        return this.zza.format;
    }

    @Override
    public final int zzg() {
        return this.zza.valueFormat;
    }

    @Override
    public final Barcode.Email zzh() {
        com.google.android.libraries.barhopper.Barcode.Email email = this.zza.email;
        if (email != null) {
            // A new Email is built on each call, so two calls give distinct objects with the same
            // contents.
            return new Barcode.Email(email.type, email.address, email.subject, email.body);
        }
        return null;
    }

    @Override
    public final Barcode.Phone zzi() {
        com.google.android.libraries.barhopper.Barcode.Phone phone = this.zza.phone;
        if (phone != null) {
            return new Barcode.Phone(phone.number, phone.type);
        }
        return null;
    }

    @Override
    public final Barcode.Sms zzj() {
        com.google.android.libraries.barhopper.Barcode.Sms sms = this.zza.sms;
        if (sms != null) {
            return new Barcode.Sms(sms.message, sms.phoneNumber);
        }
        return null;
    }

    @Override
    public final Barcode.WiFi zzk() {
        com.google.android.libraries.barhopper.Barcode.WiFi wiFi = this.zza.wifi;
        if (wiFi != null) {
            return new Barcode.WiFi(wiFi.ssid, wiFi.password, wiFi.encryptionType);
        }
        return null;
    }

    @Override
    public final Barcode.UrlBookmark zzl() {
        com.google.android.libraries.barhopper.Barcode.UrlBookmark urlBookmark = this.zza.url;
        if (urlBookmark != null) {
            return new Barcode.UrlBookmark(urlBookmark.title, urlBookmark.url);
        }
        return null;
    }

    @Override
    public final Barcode.GeoPoint zzm() {
        com.google.android.libraries.barhopper.Barcode.GeoPoint geoPoint = this.zza.geoPoint;
        if (geoPoint != null) {
            return new Barcode.GeoPoint(geoPoint.lat, geoPoint.lng);
        }
        return null;
    }

    @Override
    public final Barcode.CalendarEvent zzn() {
        com.google.android.libraries.barhopper.Barcode.CalendarEvent calendarEvent = this.zza.calendarEvent;
        if (calendarEvent == null) {
            return null;
        }
        // Start and end both go through zzq, which accepts null, so only a missing event makes
        // this method return null.
        return new Barcode.CalendarEvent(calendarEvent.summary, calendarEvent.description, calendarEvent.location, calendarEvent.organizer, calendarEvent.status, zzq(calendarEvent.start), zzq(calendarEvent.end));
    }

    @Override
    public final Barcode.ContactInfo zzo() {
        com.google.android.libraries.barhopper.Barcode.ContactInfo contactInfo = this.zza.contactInfo;
        if (contactInfo == null) {
            return null;
        }
        com.google.android.libraries.barhopper.Barcode.PersonName personName = contactInfo.name;
        // A missing name becomes null, whereas the list fields below become empty lists when their
        // source array is missing.
        Barcode.PersonName name = personName != null ? new Barcode.PersonName(personName.formattedName, personName.pronunciation, personName.prefix, personName.first, personName.middle, personName.last, personName.suffix) : null;
        String organization = contactInfo.organization;
        String title = contactInfo.title;
        com.google.android.libraries.barhopper.Barcode.Phone[] rawPhones = contactInfo.phones;
        List<Barcode.Phone> phones = new ArrayList<>();
        if (rawPhones != null) {
            for (com.google.android.libraries.barhopper.Barcode.Phone phone : rawPhones) {
                // Null entries are dropped, so the list can be shorter than the array; for
                // example, phones [a, null, b] give a two-item list.
                if (phone != null) {
                    phones.add(new Barcode.Phone(phone.number, phone.type));
                }
            }
        }
        com.google.android.libraries.barhopper.Barcode.Email[] rawEmails = contactInfo.emails;
        List<Barcode.Email> emails = new ArrayList<>();
        if (rawEmails != null) {
            for (com.google.android.libraries.barhopper.Barcode.Email email : rawEmails) {
                if (email != null) {
                    emails.add(new Barcode.Email(email.type, email.address, email.subject, email.body));
                }
            }
        }
        String[] urlArray = contactInfo.urls;
        // Arrays.asList gives a fixed-size list backed by urlArray, so adding to it throws and
        // changes to the array show through, while a missing array gives a new empty ArrayList
        // that can grow.
        List urls = urlArray != null ? Arrays.asList(urlArray) : new ArrayList<>();
        com.google.android.libraries.barhopper.Barcode.Address[] rawAddresses = contactInfo.addresses;
        List<Barcode.Address> addresses = new ArrayList<>();
        if (rawAddresses != null) {
            for (com.google.android.libraries.barhopper.Barcode.Address address : rawAddresses) {
                if (address != null) {
                    addresses.add(new Barcode.Address(address.type, address.addressLines));
                }
            }
        }
        return new Barcode.ContactInfo(name, organization, title, phones, emails, urls, addresses);
    }

    @Override
    public final Barcode.DriverLicense zzp() {
        com.google.android.libraries.barhopper.Barcode.DriverLicense driverLicense = this.zza.driverLicense;
        if (driverLicense == null) {
            return null;
        }
        // Individual fields are passed as they are, so a null field in the source stays null in
        // the copy; only a missing license makes the method return null.
        return new Barcode.DriverLicense(driverLicense.documentType, driverLicense.firstName, driverLicense.middleName, driverLicense.lastName, driverLicense.gender, driverLicense.addressStreet, driverLicense.addressCity, driverLicense.addressState, driverLicense.addressZip, driverLicense.licenseNumber, driverLicense.issueDate, driverLicense.expiryDate, driverLicense.birthDate, driverLicense.issuingCountry);
    }
}
