/*
 * Shows a user's server notifications in a RecyclerView, under a header with the unread count and
 * a mark-all-read icon. onCreateView takes the headless from the host activity, builds the adapter
 * and wires the views. updateViews then refreshes the header, list, progress bar and empty text
 * from the headless model. The nested adapter draws two row kinds, chosen by each item's rowType.
 * Notification rows report their notification id to the listener on click. The footer reflects the
 * sync status and calls headless.startPreviousSync while the status is TO_BE_SYNCED.
 */
package it.mimedex.iriday;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;

/**
 * Shows the notifications held in the host activity's headless model. The host must be a
 * ServerNotificationsActivity that also implements NotificationActionListener, or the casts in
 * onCreateView throw.
 */
public class NotificationListFragment extends Fragment
        implements View.OnClickListener {

    private ServerNotificationsActivity.ServerNotificationsHeadless headless;
    /**
     * These three colors are resolved once, when the fragment object is built, and updateViews and
     * updateIcon reuse them.
     */
    private int activeColor = UiHelper.getColor(ColorUtils.colorActive);
    private int inactiveColor = UiHelper.getColor(ColorUtils.colorInactive);
    private int warningColor = UiHelper.getColor(ColorUtils.colorWarning);
    private TextView countView;
    private ImageView iconView;
    private View syncBar;
    private RecyclerView recyclerView;
    /**
     * A new adapter is assigned on each onCreateView, so a reference kept across view recreation
     * points at the older instance.
     */
    public NotificationAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyView;
    private static final String notifListTag = DebugUtils.makeLogTag("NotifListFrgm");

    /**
     * Call this only after onCreateView, since it uses the headless and view fields set there.
     * Before headless.hasLoaded is true, only the progress bar shows. After that, exactly one of
     * the list or the empty text shows, depending on whether items is empty.
     */
    public void updateViews() {
        // The header count comes from notifications.unreadCount, while list and empty-view
        // visibility come from items.size(). The two are read separately.
        countView.setTextColor(headless.model.notifications.unreadCount > 0 ? activeColor : inactiveColor);
        updateIcon();
        countView.setText(Integer.toString(headless.model.notifications.unreadCount));
        // This rebinds every row, the footer included. If the footer is bound while the status is
        // TO_BE_SYNCED, startPreviousSync is called again.
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(headless.hasLoaded ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(headless.hasLoaded && headless.model.notifications.items.size() > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(headless.hasLoaded && headless.model.notifications.items.size() <= 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * With no unread notifications, the icon is inactive and disabled and the sync bar is hidden
     * whatever the pending state. With unread notifications and no pending request, the icon is
     * active and clickable. INVISIBLE keeps the sync bar's layout space, unlike GONE.
     */
    public void updateIcon() {
        int color;
        boolean enabled, syncing;
        if (headless.model.notifications.unreadCount > 0) {
            // A pending request for this user means a sync is in flight. The icon is then
            // disabled, tinted with the warning color, and the sync bar is shown.
            if (ServerNotificationsSync.pendingRequests.get(headless.getUserId()) == null) {
                enabled = true;
                syncing = false;
                color = activeColor;

            } else {
                syncing = true;
                enabled = false;
                color = warningColor;
            }
        } else {
            enabled = syncing = false;
            color = inactiveColor;
        }
        iconView.setColorFilter(color);
        iconView.setEnabled(enabled);
        syncBar.setVisibility(syncing ? View.VISIBLE : View.INVISIBLE);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.iconButton) {
            // The icon asks to mark all read up to the first item, and does nothing on an empty list.
            if (headless.model.notifications.items.size() > 0) {
                SyncRecord2 record = headless.model.notifications.items.get(0).notification;
                ((ServerNotificationsActivity) getActivity()).confirmMarkAllRead(record.notificationId, record.showingTimestamp);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup listContainer, Bundle savedInstanceState) {
        // The adapter is built here, so it captures whatever model the headless holds when the
        // view is created.
        headless = ((ServerNotificationsActivity) getActivity()).headless;
        adapter = new NotificationAdapter(headless, (NotificationAdapter.NotificationActionListener) getActivity());
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(LayoutIds.notificationListFragment, listContainer, false);
        countView = view.findViewById(ResourceIds.countTextView);
        iconView = view.findViewById(ResourceIds.iconButton);
        iconView.setOnClickListener(this);
        syncBar = view.findViewById(ResourceIds.syncBarLayout);

        recyclerView = view.findViewById(ResourceIds.recyclerView);
        emptyView = view.findViewById(ResourceIds.emptyTextView);
        progressBar = view.findViewById(ResourceIds.progressBar);
        // The list is vertical and not reversed, so item 0 is drawn at the top.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), RecyclerView.VERTICAL));
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * The model is captured in the constructor. If a new model object is set on the headless, this
     * adapter keeps showing the old one until a new adapter is built.
     */
    static class NotificationAdapter extends RecyclerView.Adapter {

        /**
         * getItemCount, getItemViewType and onBindViewHolder all read this reference, not
         * headless.model.
         */
        NotificationsModel model;
        /**
         * Kept so the footer binding can call startPreviousSync.
         */
        ServerNotificationsActivity.ServerNotificationsHeadless headless;
        /**
         * Handed to every view holder this adapter creates; the holders forward row, details and
         * retry clicks to it.
         */
        NotificationActionListener listener;

        public NotificationAdapter(ServerNotificationsActivity.ServerNotificationsHeadless headless, NotificationActionListener listener) {
            super();
            this.headless = headless;
            model = headless.model;
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return model.notifications.items.size();
        }

        @Override
        public int getItemViewType(int position) {
           // onCreateViewHolder turns this number back into a constant by indexing
           // AlertPosition.values(), so it must be a valid index there. For example, ordinal 1
           // maps to the second AlertPosition constant.
           return model.notifications.items.get(position).rowType.ordinal();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // A recycled holder keeps the view state of its previous item. That is why subtitle
            // visibility, typeface and icon alpha are set on both the true and the false path
            // below.
            ConfigHolder item = model.notifications.items.get(position);

            switch (item.rowType) {
                case NOTIFICATION: {

                    NotificationViewHolder holder = (NotificationViewHolder)viewHolder;
                    // The holder keeps the notification id, not its adapter position. The listener
                    // callbacks receive this value.
                    holder.setNotificationId(item.notification.notificationId);
                    // Turning the Spanned back into a String drops its styling and keeps only the
                    // text, with the HTML markup resolved.
                    holder.titleView.setText(UiHelper.htmlToSpanned(item.notification.title).toString());

                    // TextUtils.isEmpty treats null and "" alike, so both hide the subtitle.
                    if (TextUtils.isEmpty(item.notification.message)) {
                        holder.subtitleView.setVisibility(View.GONE);
                    } else {
                        holder.subtitleView.setText(UiHelper.htmlToSpanned(item.notification.message).toString());
                        holder.subtitleView.setVisibility(View.VISIBLE);
                    }

                    holder.dateView.setText(TimeFormatter.formatDateTime(DateFormat.FULL, DateFormat.SHORT, item.notification.showingTimestamp));
                    // Read items are drawn plain: normal typeface and a dimmed status icon.
                    // Others are drawn bold with the accent tint.
                    if (item.notification.isRead) {
                        UiHelper.tintImage(holder.iconImage, ColorUtils.colorRead);
                        holder.titleView.setTypeface(null, Typeface.NORMAL);
                        holder.statusIcon.setAlpha(0.3f);
                    } else {
                        UiHelper.tintImage(holder.iconImage, ColorUtils.colorAccent);
                        // BOLD is applied on top of the current typeface. The read branch passes
                        // null, which falls back to the default family in normal style.
                        holder.titleView.setTypeface(holder.titleView.getTypeface(), Typeface.BOLD);
                        holder.statusIcon.setAlpha(1f);
                    }

                    // The status icon image depends only on type and severity, and is set after
                    // its read-state alpha.
                    NotificationStyles.setIconForType(holder.statusIcon, item.notification.type, item.notification.severity);

                    break;
                }
                case BOTTOM: {
                    FooterViewHolder holder = (FooterViewHolder) viewHolder;
                    // ALL_SYNCED shows the done view, TO_BE_SYNCED and SYNCING share the progress
                    // view, and ERROR shows the error view. A status outside these four hides all
                    // three.
                    holder.allSyncedView.setVisibility(model.syncStatus.syncStatus == SyncStatus.ALL_SYNCED ? View.VISIBLE : View.GONE);
                    holder.syncingView.setVisibility(model.syncStatus.syncStatus == SyncStatus.TO_BE_SYNCED || model.syncStatus.syncStatus == SyncStatus.SYNCING ? View.VISIBLE : View.GONE);
                    holder.errorView.setVisibility(model.syncStatus.syncStatus == SyncStatus.ERROR ? View.VISIBLE : View.GONE);
                    int playButtonVisibility;
                    switch (model.syncStatus.syncStatus) {
                        case ALL_SYNCED:
                            playButtonVisibility = View.GONE;
                            break;
                        case ERROR:
                            // When the error has no message resource, errorText keeps whatever
                            // text it was last given.
                            Integer resId = model.syncStatus.syncError.getErrorMessageResId();
                            if (resId != null) {
                                holder.errorText.setText(resId);
                            }
                            playButtonVisibility = View.VISIBLE;
                            break;
                        case TO_BE_SYNCED:
                            // Binding the footer in this state is what calls startPreviousSync.
                            // The retry button is only made INVISIBLE, so the footer keeps its
                            // layout space.
                            playButtonVisibility = View.INVISIBLE;
                            headless.startPreviousSync();
                            break;
                        case SYNCING:
                        default:
                            playButtonVisibility = View.INVISIBLE;
                            break;
                    }
                    holder.retryButton.setVisibility(playButtonVisibility);
                    break;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            View v;
            // This reverses getItemViewType. A type whose constant is neither NOTIFICATION nor
            // BOTTOM reaches the final return null.
            AlertPosition pos = AlertPosition.values()[viewType];
            switch (pos) {
                case NOTIFICATION:
                    v = LayoutInflater.from(viewGroup.getContext())
                            .inflate(LayoutIds.notificationListItem, viewGroup, false);
                    return new NotificationViewHolder(v, listener);

                case BOTTOM:
                    v = LayoutInflater.from(viewGroup.getContext())
                            .inflate(LayoutIds.notificationListFooter, viewGroup, false);
                    return new FooterViewHolder(v, listener);
            }
            return null;
        }

        public static class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView titleView;
            TextView dateView;
            TextView subtitleView;
            ImageView iconImage;
            View root;
            ImageView statusIcon;
            /**
             * Set on every bind, so a recycled holder reports the id of the item it currently
             * shows, not the one it was created for.
             */
            int notificationId;
            NotificationActionListener listener;

            public NotificationViewHolder(View itemView, NotificationActionListener listener) {
                super(itemView);
                this.listener = listener;
                root = itemView;
                iconImage = itemView.findViewById(ResourceIds.iconImage);
                statusIcon = itemView.findViewById(ResourceIds.statusIcon);
                titleView = itemView.findViewById(ResourceIds.titleTextView);
                subtitleView = itemView.findViewById(ResourceIds.subtitleTextView);
                dateView = itemView.findViewById(ResourceIds.dateTextView);
                // The whole row and the details button both route to onClick, which tells them
                // apart by view id. The row's root must carry the rootLayout id for a dismiss to
                // be reported.
                root.setOnClickListener(this);
                root.findViewById(ResourceIds.detailsButton).setOnClickListener(this);
            }

            public void setNotificationId(int notificationId) {
                this.notificationId = notificationId;
            }

            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == ResourceIds.rootLayout) {
                    listener.onDismissClicked(notificationId);
                } else if (id == ResourceIds.detailsButton) {
                    listener.onDetailsClicked(notificationId);
                }
            }
        }

        public static class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            View allSyncedView;
            View syncingView;
            View errorView;
            TextView errorText;
            NotificationActionListener listener;
            View retryButton;

            public FooterViewHolder(View itemView, NotificationActionListener listener) {
                super(itemView);
                this.listener = listener;
                allSyncedView = itemView.findViewById(ResourceIds.allSyncedLayout);
                // The progress indicator is looked up inside the footer layout, separately from
                // the fragment's own progress bar that has the same id.
                syncingView = itemView.findViewById(ResourceIds.progressBar);
                errorView = itemView.findViewById(ResourceIds.errorLayout);
                errorText = itemView.findViewById(ResourceIds.errorTextView);
                retryButton = itemView.findViewById(ResourceIds.retryButton);
                // Only the retry button is wired to this holder, so its onClick needs no id check.
                retryButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                listener.onRetryClicked();
            }
        }

        /**
         * Implemented by the host activity. The ids it receives are notification ids from the
         * model, not adapter positions.
         */
        public interface NotificationActionListener {

            void onDismissClicked(int notificationId);

            void onDetailsClicked(int notificationId);

            void onRetryClicked();
        }
    }

}
