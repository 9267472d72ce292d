// Stand-in for Chaquopy's PyObject (Chaquopy's runtime can't run here): a module or a value of the
// python3 process that Python starts.
package com.chaquo.python;

public class PyObject {
    private final Python python;
    private final String nome;

    PyObject(Python python, String nome) {
        this.python = python;
        this.nome = nome;
    }

    /** Calls the module's function in the interpreter; its error is thrown here. */
    public PyObject callAttr(String funcao, Object... args) {
        return new PyObject(null, python.chamar(nome, funcao, args));
    }

    @Override public String toString() { return nome; }
}
