// Stand-in for TDLib's Java binding (org.drinkless.tdlib.TdApi): no registry serves TDLib here.
// Only the types and fields that the app uses, under TDLib's names; Client does the work.
package org.drinkless.tdlib;

public class TdApi {
    /**
     * Unlike TDLib's TdApi.Object, this one declares no getConstructor(), and its classes carry no
     * CONSTRUCTOR ids.
     */
    public abstract static class Object {
    }

    public abstract static class Function extends Object {
    }

    public abstract static class ProxyType extends Object {
    }

    /**
     * TDLib also gives each class a no-argument constructor; the classes here that take arguments
     * have only their full constructor.
     */
    public static class ProxyTypeMtproto extends ProxyType {
        public String secret;

        public ProxyTypeMtproto(String secret) {
            this.secret = secret;
        }
    }

    public static class Proxy extends Object {
        public int id;
        public String server;
        public int port;
        public int lastUsedDate;
        public boolean isEnabled;
        public ProxyType type;
    }

    public static class Proxies extends Object {
        public Proxy[] proxies;

        public Proxies(Proxy[] proxies) {
            this.proxies = proxies;
        }
    }

    public static class GetProxies extends Function {
    }

    public static class AddProxy extends Function {
        public String server;
        public int port;
        public boolean enable;
        public ProxyType type;

        public AddProxy(String server, int port, boolean enable, ProxyType type) {
            this.server = server;
            this.port = port;
            this.enable = enable;
            this.type = type;
        }
    }

    public static class EnableProxy extends Function {
        public int proxyId;

        public EnableProxy(int proxyId) {
            this.proxyId = proxyId;
        }
    }

    public static class PingProxy extends Function {
        public int proxyId;

        public PingProxy(int proxyId) {
            this.proxyId = proxyId;
        }
    }

    public static class Ok extends Object {
    }

    public static class Seconds extends Object {
        public double seconds;

        public Seconds(double seconds) {
            this.seconds = seconds;
        }
    }

    public static class Error extends Object {
        public int code;
        public String message;

        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    public static class TextEntity extends Object {
    }

    public static class FormattedText extends Object {
        public String text;
        public TextEntity[] entities;

        public FormattedText(String text, TextEntity[] entities) {
            this.text = text;
            this.entities = entities;
        }
    }

    public static class LinkPreviewOptions extends Object {
    }

    public abstract static class InputMessageContent extends Object {
    }

    public static class InputMessageText extends InputMessageContent {
        public FormattedText text;
        public LinkPreviewOptions linkPreviewOptions;
        public boolean clearDraft;

        public InputMessageText(FormattedText text, LinkPreviewOptions linkPreviewOptions, boolean clearDraft) {
            this.text = text;
            this.linkPreviewOptions = linkPreviewOptions;
            this.clearDraft = clearDraft;
        }
    }

    public abstract static class InputMessageReplyTo extends Object {
    }

    public static class MessageSendOptions extends Object {
    }

    public abstract static class ReplyMarkup extends Object {
    }

    public static class SendMessage extends Function {
        public long chatId;
        public long messageThreadId;
        public InputMessageReplyTo replyTo;
        public MessageSendOptions options;
        public ReplyMarkup replyMarkup;
        public InputMessageContent inputMessageContent;

        public SendMessage(long chatId, long messageThreadId, InputMessageReplyTo replyTo, MessageSendOptions options,
                           ReplyMarkup replyMarkup, InputMessageContent inputMessageContent) {
            this.chatId = chatId;
            this.messageThreadId = messageThreadId;
            this.replyTo = replyTo;
            this.options = options;
            this.replyMarkup = replyMarkup;
            this.inputMessageContent = inputMessageContent;
        }
    }

    public abstract static class MessageContent extends Object {
    }

    public static class MessageText extends MessageContent {
        public FormattedText text;
    }

    /**
     * TDLib's Message has many more fields, such as the sender and date. Here only id, chatId and
     * content exist.
     */
    public static class Message extends Object {
        public long id;
        public long chatId;
        public MessageContent content;
    }

    public abstract static class Update extends Object {
    }

    public static class UpdateNewMessage extends Update {
        public Message message;

        public UpdateNewMessage(Message message) {
            this.message = message;
        }
    }
}
