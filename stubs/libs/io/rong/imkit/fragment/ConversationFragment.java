/*
 * Stand-in for the RongCloud IMKit conversation screen: the chat with the target named by the hosting
 * activity's conversation URI (see RongIM.startConversation): the message list (adapter from
 * onResolveAdapter, clicks to RongIM's ConversationClickListener), a hidden "chat not available" panel
 * (id rl_chat_not) and the input bar (id input_bar). Messages shown while it is resumed count as read.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.R;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

public class ConversationFragment extends Fragment {

    private String targetId;
    private Conversation.ConversationType conversationType = Conversation.ConversationType.PRIVATE;
    private MessageListAdapter adapter;
    private ListView listView;
    private RongExtension extension;
    private final Runnable refresher = this::refresh;

    public String getTargetId() {
        return targetId;
    }

    public MessageListAdapter onResolveAdapter(Context context) {
        return new MessageListAdapter(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getActivity() == null ? null : getActivity().getIntent().getData();
        if (uri != null) {
            targetId = uri.getQueryParameter("targetId");
            for (Conversation.ConversationType type : Conversation.ConversationType.values()) {
                if (type.name().equalsIgnoreCase(uri.getLastPathSegment())) conversationType = type;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        listView = new ListView(context);
        adapter = onResolveAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            RongIM.ConversationClickListener l = RongIM.getConversationClickListener();
            if (l != null) l.onMessageClick(getActivity(), view, adapter.getItem(position).getMessage());
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            RongIM.ConversationClickListener l = RongIM.getConversationClickListener();
            return l != null && l.onMessageLongClick(getActivity(), view, adapter.getItem(position).getMessage());
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        RelativeLayout chatNot = new RelativeLayout(context);
        chatNot.setId(R.id.rl_chat_not);
        chatNot.setVisibility(View.GONE);
        TextView tip = new TextView(context);
        tip.setText("当前无法发送消息");
        tip.setGravity(Gravity.CENTER);
        chatNot.addView(tip, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(chatNot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        extension = new RongExtension(context);
        extension.setId(R.id.input_bar);
        extension.bind(this, conversationType, targetId);
        root.addView(extension, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RongIMClient.getInstance().addMessageObserver(refresher);
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroyView() {
        RongIMClient.getInstance().removeMessageObserver(refresher);
        super.onDestroyView();
    }

    /** Passes the result on to the plugin of the input bar that was clicked last. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (extension != null) extension.onActivityResult(requestCode, resultCode, data);
    }

    private void refresh() {
        if (adapter == null || targetId == null) return;
        RongIMClient client = RongIMClient.getInstance();
        List<UIMessage> rows = new ArrayList<>();
        // The whole history is reloaded on every change. IMKit instead loads history in pages and
        // adds new messages to the list as they arrive.
        for (Message message : client.getHistoryMessages(conversationType, targetId)) rows.add(new UIMessage(message));
        adapter.setMessages(rows);
        listView.setSelection(rows.size() - 1);
        if (isResumed()) client.clearMessagesUnreadStatus(conversationType, targetId);
    }
}
