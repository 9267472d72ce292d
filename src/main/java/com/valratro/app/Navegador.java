package com.valratro.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// navegador embutido, por baixo do painel
final class Navegador {
    private Navegador() {}

    @SuppressLint("SetJavaScriptEnabled")
    static WebView criar(Context ctx) {
        WebView w = new WebView(ctx);
        w.getSettings().setJavaScriptEnabled(true);
        // as páginas abrem dentro dele mesmo
        w.setWebViewClient(new WebViewClient());
        return w;
    }
}
