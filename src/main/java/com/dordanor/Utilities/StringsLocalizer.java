/*
 * Loads a per-language string table from the app's assets in Init, then looks strings up by their
 * source text and falls back to the text itself. Init picks the language, or "Base" when the build
 * is not localized, and parses lines of the form "key" = "value";. Localize rewrites store names
 * and the app-name placeholder, converts digits for Arabic, and turns %@ into %s; localize then
 * applies String.format. Init must run before Localize, which reads mStrings directly.
 */
package com.dordanor.Utilities;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dordanor.Application;
import com.dordanor.base.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

public class StringsLocalizer
{
	static Dictionary<String, String> mStrings;
	static String mLang;
	
	private static Locale getCurrentLocale(Context context)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			return context.getResources().getConfiguration().getLocales().get(0);
		} else{
			//noinspection deprecation
			return context.getResources().getConfiguration().locale;
		}
	}
	
	/**
	 * The code tries the SIM country, then the locale's country, then "US", and ignores any
	 * exceptions. The result is upper-cased.
	 */
	public static String findUserCountry(Context context)
	{
		String iso = null;
		try
		{
			final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
					iso = tm.getSimCountryIso();
			
			if (iso == null || iso.length() == 0)
				iso = getCurrentLocale(context).getCountry();
			
		} catch (Exception e)
		{
			
		}
		
		if (iso == null || iso.length() == 0)
			iso = "US";

		return iso.toUpperCase();
	}


	public static void Init(Application application)
	{
		try
		{
			mStrings = new Hashtable<String, String>();
			String lang = Locale.getDefault().getLanguage();

			mLang = application.getResources().getBoolean( R.bool.isLocalized ) ? lang.toLowerCase() : "Base";

			if(mLang.equalsIgnoreCase("iw"))
				mLang = "he";
			
			// For Chinese, the script is appended, as in "zh-Hans". An empty script falls back on
			// the country: CN gives zh-Hans, and any other country gives zh-Hant.
			if(mLang.equalsIgnoreCase("zh"))
			{
				mLang += "-" + Locale.getDefault().getScript();
				
				if(Locale.getDefault().getScript() != null && Locale.getDefault().getScript().equalsIgnoreCase(""))
				{
					boolean isCN = Locale.getDefault().getCountry() != null ? Locale.getDefault().getCountry().equalsIgnoreCase("CN"):false;
					mLang = isCN?"zh-Hans":"zh-Hant"; 
				}
			}
			Log.d("omer", "loading strings for lang " + mLang);
			
			String filename = "texts/" + mLang + ".lproj/Localizable.strings";
			InputStream inputStream;
			try
			{
				inputStream = application.getAssets().open(filename);
			}
			catch(Exception e)
			{
				// A missing language file falls back to the Base table.
				inputStream = application.getAssets().open("texts/Base.lproj/Localizable.strings");
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		
			String line = reader.readLine();
			while (line != null)
			{
				// Take the line "Save" = "Guardar"; // x. The key before the separator loses its
				// leading quote, and the value loses the comment, the semicolon and the closing
				// quote, leaving Save mapped to Guardar. Lines without the separator are skipped.
				int sep = line.indexOf("\" = \"");
				if (sep > 0)
				{
					String name = line.substring(0, sep).trim();
					if (name.startsWith("\""))
						name = name.substring(1);

					String value = line.substring(sep + 5).trim();
					int comment = value.indexOf("//");
					if (comment > 0)
						value = value.substring(0, comment).trim();
					if (value.endsWith(";"))
						value = value.substring(0, value.length() - 1).trim();
					if (value.endsWith("\""))
						value = value.substring(0, value.length() - 1).trim();

					name = name.replace("\\\"", "\"");
					
					value = value.replace("\\\"", "\"");
					
					
					
					mStrings.put(name,  value);
				}

				line = reader.readLine();
			}
			reader.close();
		} catch (Exception e)
		{
			Log.d("omer", e.toString());
		}
	}
	
	/**
	 * For each digit from 0 to 9, the ASCII form is replaced by the default locale's form. HTML
	 * header tags such as <h1> and </h1> are then restored to ASCII so the markup keeps working.
	 */
	public static String toLocalDigits(String value)
	{
		try
		{
			for(int digit = 0; digit < 10; digit++){
				String pattern = String.format(Locale.ENGLISH, "%d", digit);
				String localDigit = String.format("%d", digit);
				value = value.replaceAll(pattern,localDigit);

				// Restore ASCII digits in HTML header tags
				String htmlPattern = "<h" + localDigit;
				String replacement = "<h" + pattern;
				value = value.replaceAll(htmlPattern,replacement);

				htmlPattern = "</h" + localDigit;
				replacement = "</h" + pattern;
				value = value.replaceAll(htmlPattern,replacement);


			}

		} catch (Exception e)
		{
		}

		return value;
	}
	
	/**
	 * A null input gives null, and an unknown key returns the input unchanged; %@ becomes %s in
	 * both cases.
	 */
	public static String Localize(String value)
	{
		if(value == null)
			return null;

		String retval = mStrings.get(value);
		if (retval != null)
				retval = retval.replace("iTunes", "Google Play").replace("AppStore", "Google Play").replace("App Store", "Google Play").replace("{APP}", Application.getLocalizedName());

		// arabic language - convert to local digitis
		if (retval != null && getLang().startsWith("ar"))
		{
			retval = toLocalDigits(retval);
		}
		
		
		String result = retval != null?retval:value;
		return result.replace("%@", "%s");
	}
	
	public static String localize(String value, Object ... args)
	{
		try
		{
			// A formatting failure is logged and returns an empty string rather than throwing.
			return args.length == 0?StringsLocalizer.Localize(value):String.format(StringsLocalizer.Localize(value), args);
		}
		catch(Exception err)
		{
			Log.e("omer", String.format("bad string %s", value + " Exception: " + err.getMessage()));
			return "";
		}
	}

	public static String getLang()
	{
		return mLang;
	}
}
