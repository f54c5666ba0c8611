// Stand-in for TDLib's Java binding (org.drinkless.tdlib.Client): no registry serves TDLib and
// Telegram's servers can't be reached here. It keeps the proxy list as TDLib does (one enabled at
// a time), pings a proxy by opening a TCP connection to it, and answers SendMessage with the
// Message, handing UpdateNewMessage to the update handler. Handlers run on the client's thread.
package org.drinkless.tdlib;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Client {
    public interface ResultHandler {
        void onResult(TdApi.Object object);
    }

    public interface ExceptionHandler {
        void onException(Throwable e);
    }

    private static final int PING_TIMEOUT_MS = 5000;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TDLib thread");
        t.setDaemon(true);
        return t;
    });
    private final ResultHandler updateHandler;
    private final ExceptionHandler defaultExceptionHandler;
    private final List<TdApi.Proxy> proxies = new ArrayList<>();
    private long lastMessageId;

    private Client(ResultHandler updateHandler, ExceptionHandler defaultExceptionHandler) {
        this.updateHandler = updateHandler;
        this.defaultExceptionHandler = defaultExceptionHandler;
    }

    /**
     * updateExceptionHandler is ignored here, and an exception thrown by the update handler goes
     * to defaultExceptionHandler, whereas TDLib passes it to updateExceptionHandler.
     */
    public static Client create(ResultHandler updateHandler, ExceptionHandler updateExceptionHandler,
                                ExceptionHandler defaultExceptionHandler) {
        return new Client(updateHandler, defaultExceptionHandler);
    }

    public void send(TdApi.Function query, ResultHandler resultHandler) {
        thread.execute(() -> {
            TdApi.Object result = answer(query);
            if (result instanceof TdApi.Message) {
                TdApi.Message message = (TdApi.Message) result;
                System.out.println("TDLib stand-in: message to chat " + message.chatId + ": "
                        + ((TdApi.MessageText) message.content).text.text);
                handle(updateHandler, new TdApi.UpdateNewMessage(message));
            }
            handle(resultHandler, result);
        });
    }

    private void handle(ResultHandler handler, TdApi.Object object) {
        try {
            if (handler != null) handler.onResult(object);
        } catch (Throwable e) {
            if (defaultExceptionHandler != null) defaultExceptionHandler.onException(e);
        }
    }

    private TdApi.Object answer(TdApi.Function query) {
        if (query instanceof TdApi.GetProxies) {
            return new TdApi.Proxies(proxies.toArray(new TdApi.Proxy[0]));
        } else if (query instanceof TdApi.AddProxy) {
            TdApi.AddProxy add = (TdApi.AddProxy) query;
            TdApi.Proxy proxy = new TdApi.Proxy();
            proxy.id = proxies.size() + 1;
            proxy.server = add.server;
            proxy.port = add.port;
            proxy.type = add.type;
            proxies.add(proxy);
            if (add.enable) enable(proxy);
            return proxy;
        } else if (query instanceof TdApi.EnableProxy) {
            TdApi.Proxy proxy = find(((TdApi.EnableProxy) query).proxyId);
            if (proxy == null) return new TdApi.Error(400, "Proxy not found");
            enable(proxy);
            return new TdApi.Ok();
        } else if (query instanceof TdApi.PingProxy) {
            TdApi.Proxy proxy = find(((TdApi.PingProxy) query).proxyId);
            if (proxy == null) return new TdApi.Error(400, "Proxy not found");
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(proxy.server, proxy.port), PING_TIMEOUT_MS);
                return new TdApi.Seconds((System.nanoTime() - start) / 1e9);
            } catch (IOException e) {
                return new TdApi.Error(400, e.getMessage());
            }
        } else if (query instanceof TdApi.SendMessage) {
            // Any chatId is accepted here, whereas TDLib answers a chat it does not know with
            // error 400, "Chat not found".
            TdApi.SendMessage send = (TdApi.SendMessage) query;
            if (!(send.inputMessageContent instanceof TdApi.InputMessageText)) {
                return new TdApi.Error(400, "Unsupported message content");
            }
            TdApi.MessageText content = new TdApi.MessageText();
            content.text = ((TdApi.InputMessageText) send.inputMessageContent).text;
            TdApi.Message message = new TdApi.Message();
            message.id = ++lastMessageId;
            message.chatId = send.chatId;
            message.content = content;
            return message;
        }
        return new TdApi.Error(400, "Unsupported request " + query.getClass().getSimpleName());
    }

    private TdApi.Proxy find(int id) {
        for (TdApi.Proxy proxy : proxies) {
            if (proxy.id == id) return proxy;
        }
        return null;
    }

    private void enable(TdApi.Proxy proxy) {
        for (TdApi.Proxy other : proxies) {
            other.isEnabled = other == proxy;
        }
        proxy.lastUsedDate = (int) (System.currentTimeMillis() / 1000);
    }
}
