/*
 * Drives MainActivity under Robolectric and checks the panel it opens: the waiting and error
 * pages, link routing, location permission, file choosing, downloading and sharing through the
 * RadarApp JavaScript interface, and going back. The static helpers are shared with Abrir.
 * Activities are built per test, but the Python server outlives them, so every test after a_ finds
 * it already up on its port.
 */
package com.valratro.app;

import static com.valratro.app.MainActivity.BASE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// Python, like Chaquopy's, starts once per process and keeps its server: the diagnostic test, which
// holds port 8765 itself, runs first (the methods run in name order).
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainActivityTest {
    static MainActivity abrir() {
        // setup() takes the activity through create, start and resume, so its WebViews and their
        // clients exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // the main looper is paused: its clock moves while the background threads work
    static void esperarAte(BooleanSupplier feito) throws InterruptedException {
        // At most 400 rounds of 25 ms real sleep plus 500 ms of looper time: about 10 s of wall
        // time and 200 s of main-looper time. The assert after the loop fails the test if the
        // condition still doesn't hold.
        for (int i = 0; i < 400 && !feito.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(feito.getAsBoolean());
    }

    static String pagina(MainActivity a) {
        // The activity's own pages (waiting, error) come through loadDataWithBaseURL, not loadUrl,
        // so they are read here.
        return shadowOf(a.web).getLastLoadDataWithBaseURL().data;
    }

    /** What the local server answers at url. */
    static String servido(String url) throws Exception {
        // A real HTTP request to the local Python server; the body is decoded as UTF-8.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static Object radarApp(MainActivity a, String nome, Object... args) throws Exception {
        // Calls the first public method with that name on the object registered as "RadarApp";
        // overloads are not told apart. setAccessible lets invoke work even when the object's
        // class is not public.
        Object o = shadowOf(a.web).getJavascriptInterface("RadarApp");
        for (Method m : o.getClass().getMethods())
            if (m.getName().equals(nome)) { m.setAccessible(true); return m.invoke(o, args); }
        throw new NoSuchMethodException(nome);
    }

    /** The chooser that the activity started, with its title, gives the intent inside it. */
    static Intent escolhido(MainActivity a, String titulo) throws InterruptedException {
        // getNextStartedActivity consumes the started intent, so the next call waits for a new
        // one.
        esperarAte(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(titulo, i.getStringExtra(Intent.EXTRA_TITLE));
        return i.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * FileChooserParams is abstract; this fills it with fixed answers where only the mode varies.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        final int modo;
        Params(int modo) { this.modo = modo; }
        public int getMode() { return modo; }
        public String[] getAcceptTypes() { return new String[0]; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    }

    @Test
    public void a_falhaDoPythonEEtapasMostramODiagnostico() throws Exception {
        // Holding port 8765 makes the Python server fail to bind. The thread accepts and closes
        // each connection until the socket closes, and is a daemon so it never keeps the JVM
        // alive.
        try (ServerSocket ocupada = new ServerSocket(8765)) {
            Thread t = new Thread(() -> {
                try { while (true) ocupada.accept().close(); } catch (Exception fim) {}
            });
            t.setDaemon(true);
            t.start();
            MainActivity a = abrir();
            esperarAte(() -> pagina(a).contains("Erro ao abrir o painel"));
            // The error page carries the system's error text and a link to the panel.
            assertTrue(pagina(a).contains("Address already in use"));
            assertTrue(pagina(a).contains("<a href='" + BASE + "/'"));

            File pasta = new File(a.getCacheDir(), "outra");
            pasta.mkdirs();
            Files.writeString(new File(pasta, "etapa.txt").toPath(), "Lendo <os> dados");
            // The step text from etapa.txt reaches the page as a JSON string with "…" appended, so
            // the quotes are part of the match.
            a.esperar(pasta.getPath());
            esperarAte(() -> String.valueOf(shadowOf(a.web).getLastEvaluatedJavascript())
                .contains("\"Lendo <os> dados…\""));
            a.tentativas = 240;
            // In the timeout page "<" is escaped as &lt; while ">" is left as is.
            esperarAte(() -> pagina(a).contains("O painel não respondeu. Última etapa: Lendo &lt;os> dados"));
        }
    }

    @Test
    public void b_abreOPainel() throws Exception {
        // A leftover erro.txt must be gone once the panel has loaded.
        File erroAntigo = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "erro.txt");
        Files.writeString(erroAntigo.toPath(), "de uma partida anterior");
        MainActivity a = abrir();
        ViewGroup raiz = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Two children: first a JavaScript-enabled WebView, then a.web, which is drawn above it.
        assertEquals(2, raiz.getChildCount());
        assertTrue(((WebView) raiz.getChildAt(0)).getSettings().getJavaScriptEnabled());
        assertSame(a.web, raiz.getChildAt(1));
        assertTrue(pagina(a).contains("Abrindo o painel…"));
        esperarAte(() -> (BASE + "/").equals(shadowOf(a.web).getLastLoadedUrl()));
        assertFalse(erroAntigo.exists());
        assertTrue(servido(BASE + "/").contains("Radar <span style='color:#cdf464'>Local</span>"));
    }

    @Test
    public void c_linksDoPainelFicamOsOutrosSaem() {
        MainActivity a = abrir();
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        // Only /clientes stays inside. BASE + "@example.com/" makes BASE the user-info part, so
        // its host is example.com.
        for (String url : new String[]{BASE + "/clientes", BASE + "/orcamento/7", BASE + "/c/abc", "https://example.com/", BASE + "@example.com/"}) {
            WebResourceRequest r = new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(url); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return true; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return Map.of(); }
            };
            boolean fora = c.shouldOverrideUrlLoading(a.web, r);
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(!url.endsWith("/clientes"), fora);
            // Each leaving URL starts ACTION_VIEW with exactly that URL; staying starts nothing.
            // Both are read as action plus data string.
            assertEquals(fora ? Intent.ACTION_VIEW + url : null, i == null ? null : i.getAction() + i.getDataString());
        }
    }

    @Test
    public void d_localizacaoPedePermissaoEConcede() {
        MainActivity a = abrir();
        List<String> concedido = new ArrayList<>();
        // The callback records origin + allow; the grant is expected at once, together with a
        // request for fine location.
        shadowOf(a.web).getWebChromeClient().onGeolocationPermissionsShowPrompt(BASE,
            (origem, permite, guarda) -> concedido.add(origem + permite));
        assertEquals(List.of(BASE + "true"), concedido);
        assertArrayEquals(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
            shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void e_anexarArquivo() throws Exception {
        MainActivity a = abrir();
        WebChromeClient c = shadowOf(a.web).getWebChromeClient();
        List<Uri[]> antigo = new ArrayList<>(), varios = new ArrayList<>(), cancelado = new ArrayList<>();
        // A second chooser opened while the first is pending makes the first receive null. The
        // multiple mode must return true and start a chooser allowing several files.
        c.onShowFileChooser(a.web, antigo::add, new Params(Params.MODE_OPEN));
        assertTrue(c.onShowFileChooser(a.web, varios::add, new Params(Params.MODE_OPEN_MULTIPLE)));
        assertArrayEquals(null, antigo.get(0));
        assertTrue(escolhido(a, "Escolher arquivo").getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri u1 = Uri.parse("content://x/1"), u2 = Uri.parse("content://x/2");
        Intent dados = new Intent();
        dados.setClipData(ClipData.newRawUri("", u1));
        dados.getClipData().addItem(new ClipData.Item(u2));
        // The wrong request code is ignored. The first REQ_ARQUIVO result delivers both ClipData
        // URIs; the repeat finds no pending callback, so varios keeps one entry.
        a.onActivityResult(MainActivity.REQ_ARQUIVO + 1, Activity.RESULT_OK, dados);
        a.onActivityResult(MainActivity.REQ_ARQUIVO, Activity.RESULT_OK, dados);
        a.onActivityResult(MainActivity.REQ_ARQUIVO, Activity.RESULT_OK, dados);
        assertEquals(1, varios.size());
        assertArrayEquals(new Uri[]{u1, u2}, varios.get(0));

        c.onShowFileChooser(a.web, cancelado::add, new Params(Params.MODE_OPEN));
        // A cancelled pick gives null, not an empty array.
        a.onActivityResult(MainActivity.REQ_ARQUIVO, Activity.RESULT_CANCELED, null);
        assertArrayEquals(null, cancelado.get(0));
    }

    // FileProvider keeps its roots for the process: one activity, and so one cache folder, for both
    @Test
    public void f_baixarECompartilharDaPagina() throws Exception {
        MainActivity a = abrir();
        // The MIME type carries a charset parameter, which the shared intent must drop. The stream
        // URI's path resolves to a real file under the cache folder.
        shadowOf(a.web).getDownloadListener().onDownloadStart(BASE + "/api/versao", "",
            null, "application/json; charset=utf-8", 0);
        Intent s = escolhido(a, "Enviar o site");
        assertEquals("application/json", s.getType());
        Uri u = s.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(a.getCacheDir(), u.getPath()).isFile());

        // "meu site?.html" becomes "meu-site-.html": the space and the "?" each turn into "-".
        radarApp(a, "compartilhar", BASE + "/", "meu site?.html", "veja");
        s = escolhido(a, "Enviar o site");
        assertEquals(Intent.ACTION_SEND + "text/html" + "veja", s.getAction() + s.getType() + s.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((s.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(Uri.parse("content://com.valratro.app.arquivos/enviar/meu-site-.html"),
            s.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(a.getCacheDir(), "enviar/meu-site-.html").isFile());

        // URLs outside the local server are refused at once with a toast. A page the server lacks
        // (/nada) fails later, off the main thread, hence the wait.
        for (String fora : new String[]{"https://example.com/x.html", BASE + "@example.com/x.html"}) {
            ShadowToast.reset();
            radarApp(a, "compartilhar", fora, "x.html", "");
            assertEquals("Não consegui enviar este arquivo.", ShadowToast.getTextOfLatestToast());
        }
        radarApp(a, "compartilhar", BASE + "/nada", "nada.html", "");
        esperarAte(() -> "Não consegui preparar o arquivo.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void g_paginaSabeQueEstaNoApp() throws Exception {
        // ativo is how the page detects that it runs inside the app.
        assertEquals(true, radarApp(abrir(), "ativo"));
    }

    @Test
    public void h_voltar() {
        MainActivity a = abrir();
        ShadowWebView w = shadowOf(a.web);
        // With history, back calls goBack once and the activity stays. Without history, back
        // finishes it.
        w.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, w.getGoBackInvocations());
        assertFalse(a.isFinishing());
        w.setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
