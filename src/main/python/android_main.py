"""Lado Python do app: o servidor do painel em http://127.0.0.1:8765 (BASE do MainActivity)."""
import json
import os
import threading
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

VERSAO = "1.0"
PAGINA = ("<!doctype html><meta charset='utf-8'><title>Radar Local</title>"
          "<body style='margin:0;background:#0a0b0f;color:#eef0f4;font-family:sans-serif;"
          "display:flex;align-items:center;justify-content:center;height:100vh'>"
          "<div style='text-align:center'><div style='font-size:26px;font-weight:600'>"
          "Radar <span style='color:#cdf464'>Local</span></div>"
          "<div style='color:#7d8290;margin-top:8px'>versão {}</div></div></body>").format(VERSAO)
ROTAS = {"/": ("text/html; charset=utf-8", PAGINA),
         "/api/versao": ("application/json", json.dumps({"versao": VERSAO}))}
_servidor = None


class Painel(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path not in ROTAS:
            self.send_error(404)
            return
        tipo, corpo = ROTAS[self.path]
        corpo = corpo.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(corpo)))
        self.end_headers()
        self.wfile.write(corpo)


def _escrever(pasta, nome, texto):
    with open(os.path.join(pasta, nome), "w", encoding="utf-8") as f:
        f.write(texto)


def _rodar(pasta):
    try:
        _escrever(pasta, "etapa.txt", "Abrindo o servidor")
        # 127.0.0.1 exato: o app compara as URLs com BASE
        servidor = ThreadingHTTPServer(("127.0.0.1", 8765), Painel)
        _escrever(pasta, "etapa.txt", "Servindo o painel")
        servidor.serve_forever()
    except Exception:
        _escrever(pasta, "erro.txt", traceback.format_exc())


def iniciar(pasta):
    """Volta na hora; o servidor sobe em segundo plano. Chamado de novo com ele no ar, não faz nada."""
    global _servidor
    if _servidor is not None and _servidor.is_alive():
        return
    # o app lê erro.txt logo que iniciar volta: o de uma partida anterior sai antes
    erro = os.path.join(pasta, "erro.txt")
    if os.path.exists(erro):
        os.remove(erro)
    _servidor = threading.Thread(target=_rodar, args=(pasta,), daemon=True)
    _servidor.start()
