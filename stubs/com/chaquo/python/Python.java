// Stand-in for Chaquopy's Python class: Chaquopy needs its native library and a Python built for
// Android devices, which can't run here. Like Chaquopy it keeps one interpreter for the whole
// process: a python3 process with src/main/python on its path, which ends when its standard input
// closes, that is with the JVM.
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;

public class Python {
    public interface Platform {}

    private static final String PONTE = String.join("\n",
        "import importlib, json, os, sys, traceback",
        "saida, sys.stdout = sys.stdout, sys.stderr",
        "for linha in sys.stdin:",
        "    m, f, a = json.loads(linha)",
        "    try: r = ['ok', getattr(importlib.import_module(m), f)(*a)]",
        "    except BaseException: r = ['erro', traceback.format_exc()]",
        "    print(json.dumps(r, default=str), file=saida, flush=True)",
        "os._exit(0)");
    private static Python instancia;
    private final Writer entrada;
    private final BufferedReader respostas;

    private Python() throws IOException {
        ProcessBuilder pb = new ProcessBuilder("python3", "-c", PONTE)
            .redirectError(ProcessBuilder.Redirect.INHERIT);
        pb.environment().put("PYTHONPATH", new File("src/main/python").getAbsolutePath());
        Process p = pb.start();
        entrada = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
        respostas = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
    }

    public static synchronized boolean isStarted() { return instancia != null; }

    public static synchronized void start(Platform platform) {
        if (instancia != null) throw new IllegalStateException("Python already started");
        try {
            instancia = new Python();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized Python getInstance() {
        if (instancia == null) throw new IllegalStateException("Python is not started");
        return instancia;
    }

    /**
     * Unlike Chaquopy, where getModule imports the module and throws if it is missing, this stub
     * only keeps the name; the import and any error come at the first callAttr.
     */
    public PyObject getModule(String nome) { return new PyObject(this, nome); }

    synchronized String chamar(String modulo, String funcao, Object[] args) {
        try {
            entrada.write(new JSONArray().put(modulo).put(funcao)
                .put(new JSONArray(Arrays.asList(args))) + "\n");
            entrada.flush();
            JSONArray r = new JSONArray(respostas.readLine());
            if (r.getString(0).equals("erro")) throw new RuntimeException(r.getString(1));
            return r.optString(1);
        } catch (IOException | org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
