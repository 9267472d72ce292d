/*
 * Shows a local web panel in a full-screen WebView stacked over the view from Navegador.criar,
 * starts Python with the app's files folder, and polls the local address until it answers. Links
 * outside the local panel, and local links containing "/orcamento/" or "/c/", are handed to system
 * apps. Downloads and the page's share bridge both go through compartilharUrl, which copies the
 * file from the local address into the cache and offers it through the Android share sheet. The
 * file-input callback is kept in a field while the chooser runs and is answered in
 * onActivityResult.
 */
package com.valratro.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

public class MainActivity extends AppCompatActivity {
    /**
     * Every in-app and share check compares URL prefixes against this exact string and a "/", so a
     * "localhost" form of the same address would not match, nor would another host behind "@".
     */
    static final String BASE = "http://127.0.0.1:8765";
    /**
     * Created in onCreate; esperar and onBackPressed use it after that.
     */
    WebView web;
    /**
     * Holds at most one pending callback: a new chooser request answers the old one with null
     * first, and onActivityResult answers and clears it.
     */
    ValueCallback<Uri[]> escolha;          // pedido "anexar arquivo"
    /**
     * onActivityResult uses this code to tell the chooser's result apart from other results.
     */
    static final int REQ_ARQUIVO = 7;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this);
        android.widget.FrameLayout raiz = new android.widget.FrameLayout(this);
        // navegador embutido por baixo, painel do app por cima
        raiz.addView(Navegador.criar(this),
            new android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Added second, so it is drawn above the Navegador view.
        raiz.addView(web,
            new android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(raiz);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WebSettings s = web.getSettings();
        // For the text zoom below, a font scale of 1.3 gives 130, which is capped at 110, while
        // 0.85 gives 85, so smaller system fonts stay smaller.
        s.setJavaScriptEnabled(true);
        // segue o tamanho de fonte do sistema, mas no máximo 110%
        s.setTextZoom(Math.min(110, Math.round(getResources().getConfiguration().fontScale * 100f)));
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        // With multiple windows off, window.open and target links load in this same view.
        s.setSupportMultipleWindows(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        web.setBackgroundColor(0xFF0A0B0F);

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                String url = u.toString();
                // o painel local fica dentro do app, exceto orçamento público e /c/
                if (url.startsWith(BASE + "/") && !url.contains("/orcamento/") && !url.contains("/c/"))
                    return false;
                // o resto abre no app do sistema
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) {}
                // True stops the WebView from loading the URL, even when no app could take it and
                // the exception was swallowed.
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // pedido de localização da página: concede e pede a permissão do Android
            @Override public void onGeolocationPermissionsShowPrompt(String origin,
                    android.webkit.GeolocationPermissions.Callback cb) {
                ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                // The last argument, false, grants this origin without storing the grant.
                cb.invoke(origin, true, false);
            }
            // <input type=file>: abre o seletor de arquivos do Android
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                       FileChooserParams p) {
                // The earlier request is answered with null so it finishes before the new callback
                // replaces it.
                if (escolha != null) escolha.onReceiveValue(null);
                escolha = cb;
                try {
                    Intent i = p.createIntent();
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(Intent.createChooser(i, "Escolher arquivo"), REQ_ARQUIVO);
                    return true;
                } catch (Exception e) { escolha = null; return false; }
            }
        });
        // "baixar"/abrir arquivo não é baixar nada: vai pro Compartilhar do Android
        web.setDownloadListener((url, ua, disp, mime, len) ->
            compartilharUrl(url, URLUtil.guessFileName(url, disp, mime),
                            mime != null ? mime.split(";")[0] : "", ""));
        // janela de compartilhamento nativa do Android, chamada pela página
        web.addJavascriptInterface(new Object() {
            // JavaScript calls arrive off the UI thread, so the work is posted back to it; the
            // type is fixed at text/html here.
            @JavascriptInterface public void compartilhar(String url, String nome, String texto) {
                runOnUiThread(() -> compartilharUrl(url, nome, "text/html", texto));
            }
            @JavascriptInterface public boolean ativo() { return true; }
        }, "RadarApp");
        // enquanto o servidor sobe, mostra uma tela própria
        web.loadDataWithBaseURL(null,
            "<body style='margin:0;background:#0a0b0f;color:#eef0f4;font-family:sans-serif;"
            + "display:flex;align-items:center;justify-content:center;height:100vh'>"
            + "<div style='text-align:center'><div style='font-size:26px;font-weight:600'>"
            + "Radar <span style='color:#cdf464'>Local</span></div>"
            + "<div id='etapa' style='color:#7d8290;margin-top:8px'>Abrindo o painel…</div>"
            + "<div style='color:#4a4e58;margin-top:6px;font-size:12px'>Na primeira vez pode levar até 1 minuto</div></div></body>",
            "text/html", "utf-8", null);

        // Python.start may run only once per process, so this check lets onCreate run again
        // without a second start.
        if (!Python.isStarted()) {
            Python.start(new AndroidPlatform(this));
        }
        // The same folder is where esperar later reads erro.txt and etapa.txt.
        String pasta = getFilesDir().getAbsolutePath();
        Python py = Python.getInstance();
        py.getModule("android_main").callAttr("iniciar", pasta);
        esperar(pasta);
    }

    // envia um arquivo do servidor local pro Compartilhar do Android,
    // via FileProvider (content:// com permissão)
    void compartilharUrl(String url, String nome, String tipo, String texto) {
        // SÓ é lido o que vem do próprio servidor local
        if (url == null || !url.startsWith(BASE + "/")) {
            Toast.makeText(this, "Não consegui enviar este arquivo.", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Preparando o arquivo…", Toast.LENGTH_SHORT).show();
        // The network read runs on its own thread because Android does not allow network calls on
        // the main thread.
        new Thread(() -> {
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                c.setConnectTimeout(5000); c.setReadTimeout(60000);
                // Reading a header sends the request, so disp and mime are known before the body
                // is read.
                String disp = c.getHeaderField("Content-Disposition");
                String mime = c.getContentType();
                String arq = nome;
                if (arq == null || arq.isEmpty())
                    arq = URLUtil.guessFileName(url, disp, mime);
                // o nome do arquivo vai pro sistema: só caracteres seguros
                arq = arq.replaceAll("[^A-Za-z0-9._-]", "-");
                // After sanitising, "relatório final.pdf" becomes "relat-rio-final.pdf"; a later
                // file with the same name overwrites the earlier copy.
                java.io.File pasta = new java.io.File(getCacheDir(), "enviar");
                pasta.mkdirs();
                java.io.File f = new java.io.File(pasta, arq);
                try (java.io.InputStream in = c.getInputStream();
                     java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                    // Copies in 16 KB blocks until read returns -1 at the end of the stream.
                    byte[] bufEnv = new byte[16384]; int n;
                    while ((n = in.read(bufEnv)) > 0) out.write(bufEnv, 0, n);
                }
                // Example: with tipo "" and a Content-Type of "application/pdf; charset=x", the
                // share type is "application/pdf".
                String tipoReal = (tipo != null && !tipo.isEmpty()) ? tipo
                    : (mime != null ? mime.split(";")[0] : "text/html");
                // startActivity and the Toast must run on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // getUriForFile throws if the file lies outside the paths set up for this
                        // authority; the catch shows a Toast instead.
                        Uri u = FileProvider.getUriForFile(this, getPackageName() + ".arquivos", f);
                        Intent s = new Intent(Intent.ACTION_SEND);
                        s.setType(tipoReal);
                        s.putExtra(Intent.EXTRA_STREAM, u);
                        if (texto != null && !texto.isEmpty())
                            s.putExtra(Intent.EXTRA_TEXT, texto);
                        // Without this grant, the receiving app could not open the content URI.
                        s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(s, "Enviar o site"));
                    } catch (Exception e) {
                        Toast.makeText(this, "Não consegui abrir o compartilhar.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                // Connection, read and file errors all end up here, including error statuses, for
                // which getInputStream throws.
                new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(this, "Não consegui preparar o arquivo.", Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results for other request codes, and results that arrive when no callback is pending,
        // are ignored.
        if (req != REQ_ARQUIVO || escolha == null) return;
        Uri[] r = null;
        // A cancelled pick or a missing Intent leaves r null, which tells the page that nothing
        // was chosen.
        if (res == RESULT_OK && data != null) {
            // A multiple pick arrives as ClipData and a single pick as getData, so ClipData is
            // checked first.
            if (data.getClipData() != null) {
                int n = data.getClipData().getItemCount();
                r = new Uri[n];
                for (int k = 0; k < n; k++) r[k] = data.getClipData().getItemAt(k).getUri();
            } else if (data.getData() != null) {
                r = new Uri[]{ data.getData() };
            }
        }
        escolha.onReceiveValue(r);
        // Clearing the field lets the next chooser request start without answering a stale
        // callback.
        escolha = null;
    }

    static String ler(java.io.File f) {
        try (java.util.Scanner sc = new java.util.Scanner(f, "UTF-8")) {
            // The "\A" delimiter matches only at the start of the input, so next() returns the
            // whole file; an empty, missing or unreadable file gives "".
            return sc.useDelimiter("\\A").hasNext() ? sc.next().trim() : "";
        } catch (Exception e) { return ""; }
    }

    /**
     * Counts failed polls across the chain of esperar calls.
     */
    int tentativas = 0;
    // dá tempo do servidor subir; mostra o diagnóstico se quebrar de vez
    void esperar(final String pasta) {
        // Each attempt probes once on a new thread and posts its outcome to the main thread; the
        // next attempt is scheduled only after that, so only one probe runs at a time.
        new Thread(() -> {
            boolean ok = false;
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                    new java.net.URL(BASE + "/api/versao").openConnection();
                c.setConnectTimeout(800); c.setReadTimeout(3000);
                // Any HTTP status, even 404 or 500, counts as ready; only a failed connection or
                // read does not.
                ok = (c.getResponseCode() > 0);
            } catch (Exception e) {}
            final boolean pronto = ok;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (pronto) { web.loadUrl(BASE + "/"); return; }
                tentativas++;
                // erro.txt do Python ou ~2 min sem resposta: mostra o diagnóstico
                java.io.File erro = new java.io.File(pasta, "erro.txt");
                // erro.txt is checked on every attempt, so a Python failure shows at once;
                // otherwise the 241st failed poll, after at least 240 × 500 ms, shows the error
                // page.
                if (erro.exists() || tentativas > 240) {
                    String txt = erro.exists() ? ler(erro) : "";
                    if (txt.isEmpty())
                        txt = "O painel não respondeu. Última etapa: "
                            + ler(new java.io.File(pasta, "etapa.txt"));
                    // Escaping "<" shows the text as written; the retry link points to BASE + "/",
                    // which the WebViewClient keeps inside the view.
                    web.loadDataWithBaseURL(null,
                        "<body style='background:#0a0b0f;color:#ff9b9b;font-family:monospace;font-size:12px;padding:16px;white-space:pre-wrap'>Erro ao abrir o painel:\n\n"
                        + txt.replace("<", "&lt;")
                        + "\n\n<a href='" + BASE + "/' style='color:#cdf464;font-family:sans-serif;font-size:16px'>Tentar de novo</a></body>",
                        "text/html", "utf-8", null);
                } else {
                    // de 4 em 4 tentativas (~2s), mostra a etapa real
                    if (tentativas % 4 == 0) {
                        // Runs on attempts 4, 8, 12 and so on; JSONObject.quote turns the step
                        // into a quoted, escaped JavaScript string, so quotes in the text cannot
                        // break the script.
                        String etapa = ler(new java.io.File(pasta, "etapa.txt"));
                        if (!etapa.isEmpty())
                            web.evaluateJavascript(
                                "var e=document.getElementById('etapa');if(e)e.textContent="
                                + org.json.JSONObject.quote(etapa + "…") + ";", null);
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(() -> esperar(pasta), 500);
                }
            });
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the panel's history and leaves the activity only when there is no page
        // to go back to.
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }
}
