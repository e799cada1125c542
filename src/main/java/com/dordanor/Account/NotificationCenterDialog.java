/*
 * Builds a vertical layout of a toolbar, an empty-state row and a list whose rows are backed by
 * the uploader's current notifications array. While the fragment is started, a local broadcast
 * receiver listens for notification updates and the uploader is asked to pull from the server;
 * each broadcast re-reads the array through refresh. A tap sends a read mark for one notification,
 * and dismissal marks all of them before passing the event to an optional listener.
 */
package com.dordanor.Account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen list of the notifications pulled from the server ("Push" messages and "TopCard"
 * cards, each with "Text" and an optional "Link"). Tapping one marks it read and opens its link;
 * closing the center marks all of them read.
 */
public class NotificationCenterDialog extends DordanorDialogFragment {
    /**
     * Link intents are started from this activity rather than from the fragment's own context.
     */
    private final BaseActivity mActivity;
    /**
     * Optional; it is called after the read marks are made in onDismiss.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;
    /**
     * Null until onCreateView runs, which is why refresh returns early on a broadcast that arrives
     * before the views exist.
     */
    private NotificationsAdapter mAdapter;
    private TextView mEmptyView;

    /**
     * Registered only between onStart and onStop, so updates while stopped are missed; the pull in
     * the next onStart makes up for them.
     */
    private final BroadcastReceiver mNotificationUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public NotificationCenterDialog(BaseActivity activity) {
        mActivity = activity;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();

        LinearLayout rootView = new LinearLayout(ctx);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        Toolbar toolbar = new Toolbar(ctx);
        toolbar.setTitle(StringsLocalizer.Localize("Notifications"));
        toolbar.setTitleTextColor(StyleGuide.COLOR.TITLE);
        toolbar.setNavigationIcon(IconFactory.getIconDrawable("item/controllers/close", StyleGuide.COLOR.TITLE));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismissal goes through even after the activity's state is saved, and
                // onDismiss still runs.
                dismissAllowingStateLoss();
            }
        });
        rootView.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The empty-state row sits above the list and takes its own height; refresh shows it only
        // when there is nothing to list.
        mEmptyView = createRow(ctx);
        mEmptyView.setText(StringsLocalizer.Localize("No notifications yet"));
        rootView.addView(mEmptyView);

        ListView listView = new ListView(ctx);
        mAdapter = new NotificationsAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openNotification(mAdapter.getItem(position));
            }
        });
        // Height 0 with weight 1 makes the list fill whatever space the toolbar and empty row
        // leave.
        rootView.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // First fill from whatever the uploader already holds, before the pull started in onStart
        // can answer.
        refresh();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(Application.get()).registerReceiver(mNotificationUpdatedReceiver,
            new IntentFilter(CloudUploader.BROADCAST_INTENT_NOTIFICATION_UPDATE));
        // Pulled after the receiver is registered, so the broadcast announcing the result cannot
        // be missed.
        CloudUploader.getInstance().pullNotificationsFromServer();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mNotificationUpdatedReceiver);
        super.onStop();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // everything listed has been seen
        if (CloudUploader.getInstance().getNotifications() != null) {
            CloudUploader.getInstance().markAllNotificationsAsRead();
        }
        // The listener runs after the read marks, so it fires only once the uploader has been
        // told.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    private void refresh() {
        if (mAdapter == null) {
            return;
        }
        // The uploader may have no array (null); the adapter then shows nothing, and both null and
        // zero length bring back the empty row.
        JSONArray notifications = CloudUploader.getInstance().getNotifications();
        mAdapter.setNotifications(notifications);
        mEmptyView.setVisibility(notifications == null || notifications.length() == 0 ? View.VISIBLE : View.GONE);
    }

    private void openNotification(JSONObject notification) {
        String id = CloudUploader.getIdFromNotificationJson(notification);
        // only push messages are kept read on the server, cards are hidden locally
        boolean remote = "Push".equalsIgnoreCase(notification.optString("NotifType"));
        CloudUploader.getInstance().markNotificationAsRead(remote, id);
        // Redraws at once so the tapped row dims without waiting for the server.
        mAdapter.notifyDataSetChanged();

        // A missing "Link" gives "", so nothing is opened but the read mark still stands.
        String link = notification.optString("Link", "");
        if (link.length() > 0) {
            try {
                // A link no installed app can handle throws; it is only logged, and the
                // notification stays marked read.
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (Exception exc) {
                Log.w("NotificationCenter", "No app for " + link);
            }
        }
    }

    private static TextView createRow(Context ctx) {
        TextView row = new TextView(ctx);
        // The same 16 dp padding serves list rows and the empty row.
        int padding = UIUtils.dpToPxi(16, ctx);
        row.setPadding(padding, padding, padding, padding);
        row.setTextColor(StyleGuide.COLOR.TITLE);
        return row;
    }

    /**
     * Holds the array the uploader returned, not a copy; ids are positions.
     */
    private final class NotificationsAdapter extends BaseAdapter {
        private JSONArray mNotifications = new JSONArray();

        void setNotifications(JSONArray notifications) {
            // Null becomes an empty array, so getCount never has to check.
            mNotifications = notifications != null ? notifications : new JSONArray();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mNotifications.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return mNotifications.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row is a TextView from createRow, so a recycled view is reused and a new one
            // is built only when none is given.
            TextView row = convertView instanceof TextView ? (TextView) convertView : createRow(parent.getContext());
            JSONObject notification = getItem(position);
            row.setText(notification.optString("Text", ""));
            // read ones stay listed, dimmed
            row.setAlpha(CloudUploader.getInstance().isNotificationRead(notification) ? 0.5f : 1f);
            return row;
        }
    }
}
