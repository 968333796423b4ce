#!/usr/bin/env python3
"""Local stand-in for the company's SOAP import service IAndroidImport (SOAP 1.1, namespace http://tempuri.org/),
for tests and development on this machine; it replaces a service that can't be had. Python 3 standard library only.
It works from its own store (store.py, seeded from seed.json): builds the SQLite files the app imports, serves and
removes them in chunks, takes uploaded files back in, and serves update files placed in <data>/updates
(named <package>_<major>.<minor>.apk). CheckReg, the licence check, always refuses.

Start:  python3 stubs/server/server.py [--host 127.0.0.1] [--port 8089] [--data DIR]
        (or env STANDIN_HOST, STANDIN_PORT, STANDIN_DATA; data default stubs/server/data)
App:    Configura.ServerAddress = http://127.0.0.1:8089/AndroidImportService (any path is accepted)
Data:   store.db, work/ (files built for download, files uploaded), received/ (uploads taken in), updates/."""
import argparse
import base64
import os
import re
import secrets
import sys
import threading
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

from store import HERE, Store

SERVICE_VERSION = '20240601'
ENV = 'http://schemas.xmlsoap.org/soap/envelope/'
CHARREF = re.compile(rb'&#([xX][0-9a-fA-F]+|[0-9]+);')
CONTROL = re.compile(rb'[\x00-\x08\x0b\x0c\x0e-\x1f]')
UPDATE = re.compile(r'^(.+)_(\d+\.\d+)\.apk$')
KINDS = {'SQLToSQLite_WEncoMovel': ('company', 'WEM'), 'SQLToSQLite_WEncoMovelInv': ('inv', 'INV'),
         'SQLToSQLite_WEncoMovelImg': ('img', 'IMG')}
OPS = {}


def op(fn):
    """Registers fn(service, params) as the SOAP operation of the same name; it returns the result text
    (None: an empty response). A ValueError becomes the reply "exp_<message>"."""
    OPS[fn.__name__] = fn
    return fn


def local(tag):
    return tag.rsplit('}', 1)[-1]


def parse(body):
    """(operation, {parameter: text or None}) of a SOAP request; characters XML 1.0 can't hold are dropped."""
    def charref(m):
        s = m.group(1)
        n = int(s[1:], 16) if s[:1] in b'xX' else int(s)
        return b'' if n < 32 and n not in (9, 10, 13) else m.group(0)
    root = ET.fromstring(CONTROL.sub(b'', CHARREF.sub(charref, body)))
    call = [e for e in root if local(e.tag) == 'Body'][0][0]
    params = {}
    for p in call:
        nil = any(local(k) in ('nil', 'null') and v == 'true' for k, v in p.attrib.items())
        params[local(p.tag)] = None if nil else (p.text or '')
    return local(call.tag).strip(), params


def reply(name, result):
    inner = '' if result is None else '<%sResult>%s</%sResult>' % (name, escape(result), name)
    return ('<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="%s"><s:Body><%sResponse xmlns='
            '"http://tempuri.org/">%s</%sResponse></s:Body></s:Envelope>' % (ENV, name, inner, name))


def fault(message):
    return ('<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="%s"><s:Body><s:Fault><faultcode>s:Server'
            '</faultcode><faultstring>%s</faultstring></s:Fault></s:Body></s:Envelope>' % (ENV, escape(message)))


class Service:
    def __init__(self, data_dir):
        self.store = Store(data_dir)
        self.dirs = {d: os.path.join(data_dir, d) for d in ('work', 'received', 'updates')}
        for d in self.dirs.values():
            os.makedirs(d, exist_ok=True)
        self.jobs = {}  # file being built -> None while building, '' when done, 'exp_...' when it failed

    def file(self, where, name):
        if not name or name != os.path.basename(name) or name.startswith('.') or '\\' in name or '..' in name:
            raise ValueError('Nome de ficheiro inválido: %s' % name)
        return os.path.join(self.dirs[where], name)

    def vendor(self, vend):
        if not self.store.vendor(vend):
            raise ValueError('O vendedor "%s" não existe no servidor.' % (vend or ''))

    def build(self, kind, vend, name):
        path = self.file('work', name)
        try:
            self.store.build(kind, vend, path + '.part')
            os.replace(path + '.part', path)
            self.jobs[name] = ''
        except Exception as e:  # reported to the device by CheckFile_New
            self.jobs[name] = 'exp_Erro ao preparar os dados: %s' % e

    def updates(self):
        """[(package, version, file name)] of the files in updates/."""
        found = [(UPDATE.match(n), n) for n in sorted(os.listdir(self.dirs['updates']))]
        return [(m.group(1), m.group(2), n) for m, n in found if m]

    def take_in(self, kind, vend, name):
        path = self.file('work', name)
        if not os.path.isfile(path):
            return 'O ficheiro %s não foi recebido.' % name
        with open(path, 'rb') as f:
            if f.read(16) != b'SQLite format 3\0':
                return 'O ficheiro %s não é uma base de dados SQLite.' % name
        self.vendor(vend)
        kept = self.file('received', name)
        os.replace(path, kept)
        try:
            self.store.take_in(kind, vend, kept)
        except Exception as e:
            return 'Erro ao integrar os dados de %s: %s' % (name, e)
        return '0'


def chunk(path, start, length):
    start, length = int(start), int(length)
    if not os.path.isfile(path):
        raise ValueError('O ficheiro %s não existe.' % os.path.basename(path))
    if start < 0 or length < 0 or start > os.path.getsize(path):
        raise ValueError('Bloco fora do ficheiro %s.' % os.path.basename(path))
    with open(path, 'rb') as f:
        f.seek(start)
        return base64.b64encode(f.read(length)).decode('ascii')


def version_value(v):
    """"M.m" as the app weighs it: M + m/10000."""
    m = re.match(r'(\d*)\.?(\d*)', v)
    return int(m.group(1) or 0) + int(m.group(2) or 0) / 10000


@op
def ServiceVersion(svc, p):
    return SERVICE_VERSION


@op
def CheckReg(svc, p):
    return 'e01_O equipamento %s não está registado para a aplicação %s.' % (p.get('did') or '', p.get('aid') or '')


@op
def TemRecibosPorProcessar(svc, p):
    return str(svc.store.pending_receipts(p.get('vendedor')))


def _sql_to_sqlite(svc, p, name):
    kind, prefix = KINDS[name]
    vend = p.get('Vendedor') or ''
    svc.vendor(vend)
    token = '%s_%s_%s.db' % (prefix, re.sub(r'\W', '', vend), secrets.token_hex(4))
    svc.jobs[token] = None
    builder = threading.Thread(target=svc.build, args=(kind, vend, token), daemon=True)
    builder.start()
    builder.join(5)  # a small store is ready at once; a slow build goes on while the device polls CheckFile_New
    return token


for _name in KINDS:
    OPS[_name] = lambda svc, p, _name=_name: _sql_to_sqlite(svc, p, _name)


@op
def CheckFile_New(svc, p):
    name = p.get('fn')
    path = svc.file('work', name)
    state = svc.jobs.get(name, '')
    if state is None:
        return '0'
    if state:
        return state
    if not os.path.isfile(path):
        raise ValueError('O ficheiro %s não existe.' % name)
    return '%s|%d' % (name, os.path.getsize(path))


@op
def GetFileSize(svc, p):
    name = p.get('db_filename')
    path = svc.file('work', name)
    if not os.path.isfile(path):
        path = svc.file('updates', name)
    if not os.path.isfile(path):
        raise ValueError('O ficheiro %s não existe.' % name)
    return str(os.path.getsize(path))


@op
def GetFileChunk_New(svc, p):
    return chunk(svc.file('work', p.get('db_filename')), p.get('StartIndex'), p.get('Length'))


@op
def GetUpdateChunk(svc, p):
    return chunk(svc.file('updates', p.get('filename')), p.get('StartIndex'), p.get('Length'))


@op
def KillFile(svc, p):
    name = p.get('db_filename')
    path = svc.file('work', name)
    svc.jobs.pop(name, None)
    if os.path.isfile(path):
        os.remove(path)
    return None


@op
def SendFileChunk(svc, p):
    path = svc.file('work', p.get('db_filename'))
    start, length = int(p.get('StartIndex')), int(p.get('Length'))
    data = base64.b64decode(p.get('data') or '')
    if length < 0 or length > len(data):
        raise ValueError('Tamanho do bloco inválido.')
    if start and (not os.path.isfile(path) or start > os.path.getsize(path)):
        raise ValueError('Bloco fora de ordem para %s.' % p.get('db_filename'))
    with open(path, 'r+b' if start else 'wb') as f:
        f.seek(start)
        f.write(data[:length])
    return '1'


@op
def WEncoMovel_DeviceToSQL(svc, p):
    return svc.take_in('company', p.get('Vendedor'), p.get('db_filename'))


@op
def WEncoMovelInv_DeviceToSQL(svc, p):
    return svc.take_in('inv', p.get('Vendedor'), p.get('db_filename'))


@op
def WEG_getPars(svc, p):
    parts, i = svc.store.parameters('NV'), p.get('requestedPar') or ''
    if not i.isdigit() or int(i) >= len(parts):
        raise ValueError('Parâmetro %s inexistente.' % i)
    return parts[int(i)]


@op
def CRY_getPars(svc, p):
    return '<@>'.join(svc.store.parameters('NK_CRY'))


@op
def SQLToDevice1Img(svc, p):
    data = svc.store.image(p.get('produto'))
    if data is None:
        raise ValueError('O produto %s não tem imagem.' % (p.get('produto') or ''))
    return base64.b64encode(data).decode('ascii')


@op
def GetListaActualizacoes(svc, p):
    pkg, current = p.get('packagename') or '', p.get('packageversion') or ''
    offer = current
    for name, version, _ in svc.updates():
        if name == pkg and version_value(version) > version_value(offer or '0'):
            offer = version
    return '<@>'.join(['1', pkg, offer, '', '', '', SERVICE_VERSION, SERVICE_VERSION])


@op
def RequestDownload_New(svc, p):
    version = p.get('packageVersion') or ''
    for _, v, name in svc.updates():
        if v == version:
            return 'OK_' + name
    raise ValueError('A versão %s não está disponível para download.' % version)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def send(self, status, text, ctype='text/xml; charset=utf-8'):
        data = text.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.send_header('Connection', 'close')
        self.end_headers()
        self.wfile.write(data)
        self.close_connection = True

    def do_GET(self):
        self.send(200, 'IAndroidImport stand-in: POST SOAP 1.1 requests here.\n', 'text/plain; charset=utf-8')

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        try:
            name, params = parse(body)
        except Exception as e:
            return self.send(500, fault('Pedido SOAP inválido: %s' % e))
        fn = OPS.get(name)
        short = lambda v: v if v is None or len(v) <= 40 else v[:30] + '...'
        line = '%s %s -> ' % (name, {k: short(v) for k, v in params.items()})
        try:
            if fn is None:
                raise NotImplementedError('Operação desconhecida: %s' % name)
            result = fn(self.server.svc, params)
        except ValueError as e:
            result = 'exp_%s' % e
        except Exception as e:
            sys.stderr.write('%sfault %r\n' % (line, e))
            return self.send(500, fault(str(e) or type(e).__name__))
        sys.stderr.write('%s%r\n' % (line, short(result)))
        self.send(200, reply(name, result))

    def log_message(self, *args):
        pass


import ecn  # noqa: E402  the ECN service's operations and its /temp/ downloads (ecn.py), on this same port


def main(argv=None):
    ap = argparse.ArgumentParser(description='Local stand-in for the IAndroidImport SOAP service.')
    ap.add_argument('--host', default=os.environ.get('STANDIN_HOST', '127.0.0.1'))
    ap.add_argument('--port', type=int, default=int(os.environ.get('STANDIN_PORT', '8089')))
    ap.add_argument('--data', default=os.environ.get('STANDIN_DATA') or os.path.join(HERE, 'data'))
    a = ap.parse_args(argv)
    httpd = ThreadingHTTPServer((a.host, a.port), Handler)
    httpd.svc = Service(a.data)
    sys.stderr.write('IAndroidImport stand-in at http://%s:%d/AndroidImportService, data in %s\n' % (a.host, a.port, a.data))
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
