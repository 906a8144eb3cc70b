package com.dalrirel.uapp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** Some of the servers' addresses can't be reached from the phone: a request to them is refused, as without a network. */
public final class Unreachable {

    private Unreachable() {
    }

    /** Refuses each request whose address holds one of the parts ("" refuses all); the selector to put back after. */
    public static ProxySelector refuse(final String... parts) {
        final ProxySelector direct = ProxySelector.getDefault();
        final List<Proxy> refused = Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                for (String part : parts) {
                    if (uri.toString().contains(part)) {
                        return refused;
                    }
                }
                return direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return direct;
    }
}
