package com.valratro.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

// The start example, not a test: Robolectric does Android's part. It opens MainActivity, runs its main
// looper until the panel BASE/ is loaded or the diagnostic page shows, and prints what the panel shows.
@RunWith(RobolectricTestRunner.class)
public class Abrir {
    @Test
    public void abrir() throws Exception {
        MainActivity a = MainActivityTest.abrir();
        ShadowWebView painel = shadowOf(a.web);
        MainActivityTest.esperarAte(() -> painel.getLastLoadedUrl() != null
            || MainActivityTest.pagina(a).contains("Erro ao abrir o painel"));
        if (painel.getLastLoadedUrl() == null) {
            System.out.println(MainActivityTest.pagina(a));
            return;
        }
        System.out.println("Painel: " + painel.getLastLoadedUrl());
        System.out.println(MainActivityTest.servido(painel.getLastLoadedUrl()));
    }
}
