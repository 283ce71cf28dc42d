/*
 * Turns a list of MessageDto objects into chat bubbles, placing each on the right or left
 * depending on whether the current user sent it. The owning screen fills the list with submit,
 * appends with add and drops rows with removeById, each sending the matching RecyclerView
 * notification. Binding takes colors from AppConfigManager with theme resource fallbacks, picks an
 * avatar, shows read ticks on outgoing rows and formats the creation time. Long presses are
 * reported through Listener with the row's current position.
 */
package com.galvaren.app.ui.messages;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.galvaren.app.R;
import com.galvaren.app.data.AppConfigManager;
import com.galvaren.app.data.net.dto.MessageDto;
import com.galvaren.app.util.AvatarLoader;
import com.galvaren.app.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.VH> {
    /**
     * Rows in display order; index i is adapter position i.
     */
    private final List<MessageDto> items = new ArrayList<>();
    /**
     * Compared with sender_id to mark outgoing rows; a value of 0 or less disables that check,
     * leaving only the is_out flag.
     */
    private final int myUserId;
    private final String myAvatarUrl;
    private final String otherAvatarUrl;

    public interface Listener { void onMessageLongClick(MessageDto message, int position); }
    private Listener listener;

    public ChatAdapter(int myUserId, String myAvatarUrl, String otherAvatarUrl){
        this.myUserId = myUserId;
        // Null avatars are stored as empty strings, which bind treats as absent.
        this.myAvatarUrl = myAvatarUrl == null ? "" : myAvatarUrl;
        this.otherAvatarUrl = otherAvatarUrl == null ? "" : otherAvatarUrl;
    }

    public void setListener(Listener l){ this.listener = l; }

    public void submit(MessageDto[] data){
        items.clear();
        if(data != null) for(MessageDto m : data) items.add(m);
        // The whole list is redrawn because old and new contents are not compared.
        notifyDataSetChanged();
    }

    public void add(MessageDto m){
        if(m == null) return;
        items.add(m);
        notifyItemInserted(items.size()-1);
    }

    /**
     * Only the first row with a matching id is removed; ids of 0 or less are ignored, like the
     * guard in ChatActivity.deleteMessage.
     */
    public void removeById(int messageId){
        if(messageId <= 0) return;
        for(int i=0;i<items.size();i++){
            MessageDto m = items.get(i);
            if(m != null && m.id == messageId){
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    static class VH extends RecyclerView.ViewHolder {
        LinearLayout root; MaterialCardView bubble; TextView text; TextView time; ImageView ticks; ImageView avatarLeft; ImageView avatarRight;
        VH(@NonNull View itemView) {
            super(itemView);
            root = (LinearLayout) itemView;
            bubble = itemView.findViewById(R.id.bubble);
            text = itemView.findViewById(R.id.text);
            time = itemView.findViewById(R.id.time);
            ticks = itemView.findViewById(R.id.ticks);
            avatarLeft = itemView.findViewById(R.id.avatar_left);
            avatarRight = itemView.findViewById(R.id.avatar_right);
        }
    }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(@NonNull VH h, int pos) {
        MessageDto m = items.get(pos);
        // The listener is set on every bind, so a recycled view never keeps a previous row's
        // handler.
        h.itemView.setOnLongClickListener(v -> {
            // The position is read at tap time because rows bound before a removal keep their old
            // pos, which would hand back the wrong message. NO_POSITION, seen while a row is being
            // removed, still consumes the press.
            int cur = h.getBindingAdapterPosition();
            if(cur == RecyclerView.NO_POSITION) return true;
            if(listener != null){
                MessageDto mm = items.get(cur);
                if(mm != null) listener.onMessageLongClick(mm, cur);
            }
            return true;
        });

        h.text.setText(HtmlUtils.stripHtml(m.text()));
        h.time.setText(formatTime(m.created_at));

        // Night mode is read from the view's current configuration, so each bind follows a theme
        // switch.
        boolean isDark = (h.itemView.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        AppConfigManager cfg = AppConfigManager.get(h.itemView.getContext());

        int inBgFallback = h.itemView.getResources().getColor(R.color.md_theme_surfaceVariant);
        int inTextFallback = h.itemView.getResources().getColor(R.color.md_theme_onSurface);
        int outBgFallback = h.itemView.getResources().getColor(R.color.md_theme_primaryContainer);
        int outTextFallback = h.itemView.getResources().getColor(R.color.md_theme_onPrimaryContainer);
        int timeFallback = h.itemView.getResources().getColor(R.color.md_theme_outline);

        // Each color tries a chat-specific key, then the general theme key, then the bundled
        // resource color, by nesting each lookup as the default of the one before.
        int inBg = cfg.themeColor(isDark, "chat_in_bg",
                cfg.themeColor(isDark, "md_theme_surfaceVariant", inBgFallback));
        int inText = cfg.themeColor(isDark, "chat_in_text",
                cfg.themeColor(isDark, "md_theme_onSurface", inTextFallback));
        int outBg = cfg.themeColor(isDark, "chat_out_bg",
                cfg.themeColor(isDark, "md_theme_primaryContainer", outBgFallback));
        int outText = cfg.themeColor(isDark, "chat_out_text",
                cfg.themeColor(isDark, "md_theme_onPrimaryContainer", outTextFallback));
        int timeColor = cfg.themeColor(isDark, "chat_time_text",
                cfg.themeColor(isDark, "md_theme_outline", timeFallback));

        h.time.setTextColor(timeColor);

        // A row is outgoing if the server marked it so or its sender id equals the session user's.
        boolean isOut = m.is_out || (myUserId > 0 && m.sender_id == myUserId);
        if(isOut){
            // out bubble
            h.root.setGravity(Gravity.END);
            // Both branches set every avatar and tick visibility because holders are recycled
            // between outgoing and incoming rows.
            h.avatarRight.setVisibility(View.VISIBLE);
            h.avatarLeft.setVisibility(View.GONE);
            // Outgoing rows prefer the session avatar and fall back to the message's own
            // sender_avatar.
            String outAva = (myAvatarUrl != null && !myAvatarUrl.trim().isEmpty()) ? myAvatarUrl : m.sender_avatar;
            AvatarLoader.load(h.avatarRight, outAva);
            h.ticks.setVisibility(View.VISIBLE);
            // tick color: primary when read, outline otherwise
            try{
                int tick;
                if(m.is_read){
                    tick = R.color.md_theme_primary;
                } else {
                    tick = R.color.md_theme_outline;
                }
                h.ticks.setColorFilter(h.itemView.getResources().getColor(tick));
            } catch (Throwable ignored) {}
            h.bubble.setCardBackgroundColor(outBg);
            h.text.setTextColor(outText);
        } else {
            // in bubble
            h.root.setGravity(Gravity.START);
            h.avatarLeft.setVisibility(View.VISIBLE);
            h.avatarRight.setVisibility(View.GONE);
            // Incoming rows reverse the order: the message's sender_avatar first, then the avatar
            // passed in for the other user.
            String inAva = (m.sender_avatar != null && !m.sender_avatar.trim().isEmpty()) ? m.sender_avatar : otherAvatarUrl;
            AvatarLoader.load(h.avatarLeft, inAva);
            h.ticks.setVisibility(View.GONE);
            h.bubble.setCardBackgroundColor(inBg);
            h.text.setTextColor(inText);
        }
    }

    @Override public int getItemCount() { return items.size(); }

    /**
     * Accepts a Number, a digits-only String of epoch seconds or milliseconds, or a "yyyy-MM-dd
     * HH:mm:ss" String read in the default time zone, and returns "dd.MM.yyyy HH:mm" or an empty
     * string when nothing usable is found.
     */
    private static String formatTime(Object created){
        try{
            long ts = 0;
            if(created instanceof Number) ts = ((Number) created).longValue();
            else if(created instanceof String){
                String s = ((String) created).trim();
                // epoch ms/seconds
                if(s.matches("^\\d+$")) ts = Long.parseLong(s);
                // SQL datetime
                else {
                    try {
                        java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        java.util.Date d = in.parse(s);
                        if(d != null) ts = d.getTime();
                    } catch (Throwable ignored) {}
                }
            }
            // Values under 10^12 are taken as seconds: 1700000000 becomes 1700000000000 ms, while
            // a 13-digit millisecond value passes unchanged.
            if(ts > 0 && ts < 1000000000000L) ts = ts * 1000L; // seconds -> ms
            // Null, unparsable, zero and negative inputs all end here with an empty string.
            if(ts <= 0) return "";
            java.text.DateFormat df = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            return df.format(new java.util.Date(ts));
        } catch(Throwable t){
            return "";
        }
    }
}
