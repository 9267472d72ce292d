package com.valratro.app;

public final class R {
    private R() {}

    public static final class color {
        public static int fundo = 0x7f050033;
        private color() {}
    }

    public static final class drawable {
        public static int ic_fg = 0x7f07005d;
        public static int ic_launcher_legacy = 0x7f07005e;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class style {
        public static int Tema = 0x7f0e00bc;
        private style() {}
    }

    public static final class xml {
        public static int arquivos = 0x7f100000;
        private xml() {}
    }
}
