/*
 * Stand-in for the RongCloud IM client: the chat service kept in memory. connect(token) succeeds with
 * the user id the token names (its text before the first ':', the whole token if it has none; an
 * empty token is refused). Messages sent and received are kept per user and conversation, with unread
 * counts; answers go to the callbacks on the main thread. receiveMessage plays the other side: it
 * delivers a message to the connected user as if a peer had sent it.
 */
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public class RongIMClient {

    /**
     * Only these two codes exist here, while the SDK's ErrorCode has many more, for network,
     * server and parameter failures.
     */
    public enum ErrorCode {
        /** connect while already connected */
        CONNECTED,
        /** a call that needs a connected user without one */
        NOT_CONNECTED
    }

    /**
     * Only success is offered, so this stub never reports a failure to open the local database,
     * which the SDK can report.
     */
    public enum DatabaseOpenStatus {
        DATABASE_OPEN_SUCCESS
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallbackEx {
        public abstract void OnDatabaseOpened(DatabaseOpenStatus status);

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);

        public abstract void onTokenIncorrect();
    }

    public abstract static class SendImageMessageCallback {
        public abstract void onAttached(Message message);

        public abstract void onError(Message message, ErrorCode errorCode);

        public abstract void onSuccess(Message message);

        public abstract void onProgress(Message message, int progress);
    }

    public abstract static class OnReceiveMessageWrapperListener {
        /** left: messages still to come in this batch; hasPackage/offline: always false here. */
        public abstract boolean onReceived(Message message, int left, boolean hasPackage, boolean offline);
    }

    /** One conversation of one user. */
    private static final class Chat {
        final Conversation.ConversationType type;
        final String targetId;
        final List<Message> messages = new ArrayList<>();
        boolean listed = true;
        int unread;

        Chat(Conversation.ConversationType type, String targetId) {
            this.type = type;
            this.targetId = targetId;
        }

        Conversation snapshot() {
            Message last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
            return new Conversation(type, targetId, last == null ? null : last.getContent(),
                    last == null ? 0 : last.getSentTime(), unread);
        }
    }

    private static final RongIMClient INSTANCE = new RongIMClient();

    private final Map<String, Chat> chats = new LinkedHashMap<>();
    private final List<Runnable> observers = new ArrayList<>();
    private OnReceiveMessageWrapperListener receiveListener;
    private String currentUserId;
    private int lastMessageId;

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    public synchronized void connect(String token, final ConnectCallbackEx callback) {
        if (token == null || token.isEmpty()) {
            post(callback::onTokenIncorrect);
            return;
        }
        if (currentUserId != null) {
            post(() -> callback.onError(ErrorCode.CONNECTED));
            return;
        }
        int colon = token.indexOf(':');
        final String userId = colon < 0 ? token : token.substring(0, colon);
        currentUserId = userId;
        post(() -> {
            callback.OnDatabaseOpened(DatabaseOpenStatus.DATABASE_OPEN_SUCCESS);
            callback.onSuccess(userId);
        });
        changed();
    }

    public synchronized void logout() {
        currentUserId = null;
        changed();
    }

    public synchronized String getCurrentUserId() {
        return currentUserId;
    }

    public void setOnReceiveMessageListener(OnReceiveMessageWrapperListener listener) {
        receiveListener = listener;
    }

    /** Runs the observer on the main thread after each change of the store. */
    public synchronized void addMessageObserver(Runnable observer) {
        observers.add(observer);
    }

    public synchronized void removeMessageObserver(Runnable observer) {
        observers.remove(observer);
    }

    public synchronized void getConversation(Conversation.ConversationType type, String targetId,
                                             final ResultCallback<Conversation> callback) {
        if (notConnected(callback)) return;
        Chat chat = chats.get(key(type, targetId));
        final Conversation conversation = chat == null || !chat.listed ? null : chat.snapshot();
        post(() -> callback.onSuccess(conversation));
    }

    /** Newest first. */
    public synchronized void getConversationList(final ResultCallback<List<Conversation>> callback,
                                                 Conversation.ConversationType... types) {
        if (notConnected(callback)) return;
        final List<Conversation> list = new ArrayList<>();
        for (Chat chat : myChats(types)) {
            if (chat.listed) list.add(chat.snapshot());
        }
        Collections.sort(list, (a, b) -> Long.compare(b.getReceivedTime(), a.getReceivedTime()));
        post(() -> callback.onSuccess(list));
    }

    public synchronized void getUnreadCount(final ResultCallback<Integer> callback, Conversation.ConversationType... types) {
        if (notConnected(callback)) return;
        int count = 0;
        for (Chat chat : myChats(types)) count += chat.unread;
        final int total = count;
        post(() -> callback.onSuccess(total));
    }

    /** Takes the conversation off the list; its messages stay, and a new one lists it again. */
    public synchronized void removeConversation(Conversation.ConversationType type, String targetId,
                                                final ResultCallback<Boolean> callback) {
        if (notConnected(callback)) return;
        Chat chat = chats.get(key(type, targetId));
        final boolean removed = chat != null && chat.listed;
        if (chat != null) {
            chat.listed = false;
            chat.unread = 0;
        }
        post(() -> callback.onSuccess(removed));
        changed();
    }

    /** The messages of a conversation of the connected user, oldest first. */
    public synchronized List<Message> getHistoryMessages(Conversation.ConversationType type, String targetId) {
        Chat chat = currentUserId == null ? null : chats.get(key(type, targetId));
        return chat == null ? new ArrayList<>() : new ArrayList<>(chat.messages);
    }

    public synchronized void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId) {
        Chat chat = currentUserId == null ? null : chats.get(key(type, targetId));
        if (chat != null && chat.unread > 0) {
            chat.unread = 0;
            changed();
        }
    }

    public synchronized void sendMessage(final Message message, String pushContent, String pushData,
                                         final IRongCallback.ISendMessageCallback callback) {
        if (currentUserId == null) {
            if (callback != null) post(() -> callback.onError(message, ErrorCode.NOT_CONNECTED));
            return;
        }
        // The message is stored and reported sent at once, with no network round trip, and
        // pushContent and pushData are ignored; the SDK calls onSuccess only after the server has
        // taken the message.
        store(message, currentUserId, false);
        if (callback != null) {
            post(() -> {
                callback.onAttached(message);
                callback.onSuccess(message);
            });
        }
    }

    public synchronized void sendImageMessage(final Message message, String pushContent, String pushData,
                                              final SendImageMessageCallback callback) {
        if (currentUserId == null) {
            if (callback != null) post(() -> callback.onError(message, ErrorCode.NOT_CONNECTED));
            return;
        }
        // No image is uploaded here, and pushContent and pushData are ignored.
        store(message, currentUserId, false);
        if (callback != null) {
            post(() -> {
                callback.onAttached(message);
                // Progress jumps straight to 100, while the SDK reports upload progress step by
                // step as the image goes up.
                callback.onProgress(message, 100);
                callback.onSuccess(message);
            });
        }
    }

    /**
     * Delivers content from senderId to the connected user in their conversation with senderId, counts
     * it unread and tells the receive listener. Returns null when no user is connected.
     */
    public synchronized Message receiveMessage(Conversation.ConversationType type, String senderId, MessageContent content) {
        if (currentUserId == null) return null;
        final Message message = Message.obtain(senderId, type, content);
        store(message, senderId, true);
        final OnReceiveMessageWrapperListener listener = receiveListener;
        if (listener != null) post(() -> listener.onReceived(message, 0, false, false));
        return message;
    }

    private void store(Message message, String senderId, boolean unread) {
        message.setMessageId(++lastMessageId);
        message.setSenderUserId(senderId);
        // The sent time is taken from the device clock here, while the SDK sets it from the
        // server.
        message.setSentTime(System.currentTimeMillis());
        String key = key(message.getConversationType(), message.getTargetId());
        Chat chat = chats.get(key);
        if (chat == null) {
            chat = new Chat(message.getConversationType(), message.getTargetId());
            chats.put(key, chat);
        }
        chat.listed = true;
        chat.messages.add(message);
        if (unread) chat.unread++;
        changed();
    }

    private List<Chat> myChats(Conversation.ConversationType... types) {
        List<Conversation.ConversationType> wanted = Arrays.asList(types);
        List<Chat> mine = new ArrayList<>();
        for (Map.Entry<String, Chat> e : chats.entrySet()) {
            if (e.getKey().startsWith(currentUserId + "\n")
                    && (wanted.isEmpty() || wanted.contains(e.getValue().type))) {
                mine.add(e.getValue());
            }
        }
        return mine;
    }

    private String key(Conversation.ConversationType type, String targetId) {
        return currentUserId + "\n" + type + "\n" + targetId;
    }

    private boolean notConnected(final ResultCallback<?> callback) {
        if (currentUserId != null) return false;
        post(() -> callback.onError(ErrorCode.NOT_CONNECTED));
        return true;
    }

    private void changed() {
        for (Runnable observer : new ArrayList<>(observers)) post(observer);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
