"""Local stand-in for the ECN SOAP service (ECNService.asmx, namespace http://tempuri.org/) that frmImporta's ECN import
asks; it replaces a service that can't be had. Loaded by server.py (one port for both services), it shares its store.
A vendor's update request (PedidoActualizacaoPDA, transaction 5021) is kept in <data>/received and answered at once:
a record file (lines a to m, the fixed widths frmImporta's ECN_Insert* read) built from the store for that vendor,
served by HTTP GET at /temp/<name> (transaction 5014), or a message (5022) when the store can't answer it.
The documents frmExportaECN sends (orders 5013, receipts 5015, competitor prices 5018, visits 5023) are kept in
<data>/received and logged as delivered transactions.
App: SaveSettings key "ecnserver" = http://127.0.0.1:8089/ (the ECN address, ending in /)."""
import base64
import os
import re
import secrets
import sqlite3
import sys
import urllib.parse

from store import SERVE, now

server = sys.modules.get('server') or sys.modules['__main__']  # server.py, run or imported
NONE = '0001-01-01T00:00:00'
# record letter -> store table, fields "Name start width kind" (0-based start as the parser reads it; kind c: code,
# must fit; t: text, cut to width; n: number; i: one-digit int). LimiteCredito/Desconto1 of b overlap in the parser:
# written 14 and 5 wide, so each read takes a blank of the other.
LAYOUT = (
    ('a', 'Config', 'Armazem 1 3 c,TabDescontosMandaDataVazia 4 1 c,TipoPreco 5 1 c,Preco 6 1 c,TipoDesconto 7 1 c,'
     'Desconto1 8 1 c,Desconto2 9 1 c,Desconto3 10 1 c,DecimaisPreco 11 1 i,DecimaisQuantidade 12 1 i,'
     'DecimaisGeral 13 1 i,VendedorNome 14 30 t,Fornecedor_CodigoECN 44 4 c,Fornecedor_Contribuinte 48 9 c,'
     'NomeEmpresa 57 50 t,AlteraPrecos 107 1 c,AlteraDescontos 108 1 c,TipoRec 109 3 c,UltNumeroRec 112 8 c,'
     'MovimentaClientesBloqueados 120 1 c,' + ','.join('EmpresaCab%d %d 50 t' % (k, 71 + 50 * k) for k in range(1, 8))
     + ',TipoRec1 471 3 c,UltNumeroRec1 474 3 c'),
    ('b', 'Clientes', 'Codigo 1 10 c,Descricao 11 50 t,Deferencia 61 20 t,Morada 81 50 t,Localidade 131 50 t,'
     'CodigoPostal 181 41 t,Contribuinte 222 15 c,Situacao 237 1 c,Telefone 238 30 t,Telemovel 268 30 t,Fax 298 30 t,'
     'Email 328 75 t,Precario 403 1 c,LimiteCredito 405 14 n,Desconto1 420 5 n,Desconto2 425 6 n,Desconto3 431 6 n,'
     'Saldo 437 15 n,' + ','.join('%s %d 1 i' % (f, 462 + k) for k, f in enumerate(
         'DecValor DecDesc DecIva DecMerLin DecDescLin DecIvaLin DecMerGeral DecDescGeral DecIvaGeral DecTotalGeral '
         'ArreValor ArreDesc ArreIva ArreMerLin ArreDescLin ArreIvaLin ArreMerGeral ArreDescGeral ArreIvaGeral '
         'ArreTotalGeral FormulaIva'.split())) + ',Grupo 500 35 t,Familia 535 35 t,SubFamilia 570 35 t'),
    ('c', 'Produtos', 'Codigo 1 15 c,Descricao 16 50 t,Situacao 66 1 c,Unidade 67 3 c,IvaIncluido 70 1 c,'
     'TaxaIva 71 6 n,PrecoVenda1 77 15 n,PrecoVenda2 92 15 n,PrecoVenda3 107 15 n,PrecoVenda4 122 15 n,'
     'Desconto1 137 6 n,Desconto2 143 6 n,Desconto3 149 6 n,Lote 155 1 c,Existencia 156 15 n,'
     'QtyConverteEtiquetas 171 15 n,UltPrecoCompra 186 15 n,UltPrecoCusto 201 15 n,PrecoMedioCusto 216 15 n,'
     'PrecoVenda5 231 15 n,PrecoVenda6 246 15 n,PrecoVenda7 261 15 n,ValorImposto 276 15 n,Grupo 293 35 t,'
     'Familia 328 35 t,SubFamilia 363 35 t'),
    ('d', 'ArmazensExistencia', 'Produto 1 15 c,Armazem 16 3 c,Lote 19 10 c,DataFabrico 29 10 c,DataValidade 39 10 c,'
     'Existencia 49 15 n,Localizacao 64 5 c'),
    ('e', 'Bonus', 'Codigo 1 15 c,Cliente 16 10 c,Produto 26 15 c,Armazem 41 3 c,DataInicial 44 10 c,DataFinal 54 10 c,'
     'FormulaAcumulativa 64 1 c,FormulaPatamar 65 1 c'),
    ('f', 'BonusPatamares', 'Codigo 1 15 c,LimiteMinimo 16 15 n,LimiteMaximo 31 15 n,BonusQuantidade 46 15 n'),
    ('g', 'MovCliente', 'Cliente 1 10 c,Data 11 10 c,DataVenc 21 10 c,Tipo 31 35 c,Numero 66 8 c,Afecta 74 2 c,'
     'TotalDoc 76 15 n,SaldoDoc 91 15 n'),
    ('h', 'MovProduto', 'Cliente 1 10 c,Produto 11 15 c,Data 26 10 c,Tipo 36 35 c,Numero 71 8 c,AfectaStk 79 2 c,'
     'AfectaCli 81 2 c,Quantidade 83 15 n,Preco 98 15 n,Desconto1 113 6 n,Desconto2 119 6 n,Desconto3 125 6 n'),
    ('i', 'TabDescontos', 'Cliente 1 10 c,Produto 11 15 c,Armazem 26 3 c,DataInicial 29 10 c,DataFinal 39 10 c,'
     'PrecoDesc 49 1 c,PrecoDigit 50 15 n,Desc1Digit 65 6 n,Desc2Digit 71 6 n,Desc3Digit 77 6 n,DescCli 83 1 c,'
     'DescPro 84 1 c,PrecoPro 85 1 c'),
    ('j', 'TabObjectivos', 'DataInicial 1 10 c,DataFinal 11 10 c,Produto 21 15 c,Quantidade 36 15 n'),
    ('l', 'PagaComo', 'Codigo 1 1 c,Descricao 2 25 t'),
    ('m', 'ClienteProdutos', 'Cliente 1 10 c,Produto 11 15 c'),
)


def field(table, name, value, width, kind):
    if kind in 'ni':
        v = float(value or 0)
        texts = ('%.*f' % (d, v) for d in range(6, -1, -1)) if kind == 'n' else ['%d' % v]
        text = next((s for s in (t.rstrip('0').rstrip('.') if '.' in t else t for t in texts) if len(s) <= width), '')
        text = '0' if text == '-0' else text
        if not text or len(text) > width or (kind == 'i' and v != int(v)):
            raise ValueError('%s.%s = %s não cabe em %d posições' % (table, name, value, width))
        return text.rjust(width)
    text = '' if value is None else str(value)
    if len(text) > width and kind == 'c':
        raise ValueError('%s.%s = %s não cabe em %d posições' % (table, name, value, width))
    return text[:width].ljust(width)


def records(store, vend):
    """The record file's text for vendor vend: the rows the direct import would serve, one line each."""
    con = sqlite3.connect(':memory:')
    con.row_factory = sqlite3.Row
    con.execute('Attach Database ? As s', (store.path,))
    lines = []
    try:
        for letter, table, spec in LAYOUT:
            for row in con.execute('Select * From s.%s Where %s Order By NumRegisto' % (table, SERVE.get(table, '1')),
                                   {'v': vend}):
                line = letter
                for name, start, width, kind in (f.split() for f in spec.split(',')):
                    line = line.ljust(int(start)) + field(table, name, row[name], int(width), kind)
                if letter == 'a':  # EliminaRecibos (482,3) and AlteraNumerosRecibos (483,3) overlap in the parser:
                    e, a = (field(table, n, row[n], 1, 'c') for n in ('EliminaRecibos', 'AlteraNumerosRecibos'))
                    line = line.ljust(482) + (' ' if e == a else e) + a  # equal ones both read right
                lines.append(line)
    finally:
        con.close()
    return ''.join(l + '\r\n' for l in lines)


def ficheiro(svc, name):
    """Path of a record file in <data>/ecn (a plain file name only)."""
    os.makedirs(svc.dirs.setdefault('ecn', os.path.join(os.path.dirname(svc.store.path), 'ecn')), exist_ok=True)
    return svc.file('ecn', name)


def book(svc):
    """The store's connection, with the ECN transactions table (made on first use)."""
    con = svc.store.connect()
    con.execute("Create Table If Not Exists EcnTransaccoes (NumRegisto Integer Primary Key Autoincrement, CodEcnVend "
                "Text, Fornecedor Text, Tipo Text, Data Text, Ficheiro Text Default '', Vendedor Text Default '', "
                "Mensagem Text Default '', Entregue Integer Default 0)")
    return con


def log(svc, p, tipo, nome='', mensagem=''):
    with book(svc) as con:
        n = con.execute('Insert Into EcnTransaccoes (CodEcnVend, Fornecedor, Tipo, Data, Ficheiro, Vendedor, Mensagem) '
                    'Values (?, ?, ?, ?, ?, ?, ?)', (p['codecnvend'], p['codfor'], tipo, now(), nome,
                                                     p.get('utiliz') or '', mensagem)).lastrowid
    con.close()
    return n


def close(svc, n):
    with book(svc) as con:
        con.execute('Update EcnTransaccoes Set Entregue=1 Where NumRegisto=?', (n,))
    con.close()


def last(svc, p, tipo=None):
    """The last open transaction of the vendor and supplier (of type tipo when given): an answered request or a
    delivered message is closed."""
    con = book(svc)
    try:
        return con.execute('Select * From EcnTransaccoes Where CodEcnVend=? And Fornecedor=? And Entregue=0 And '
                           'IfNull(?, Tipo)=Tipo Order By NumRegisto Desc Limit 1',
                           ((p.get('codecnvend') or '').strip(), (p.get('codfor') or '').strip(), tipo)).fetchone()
    finally:
        con.close()


def tables(svc, p):
    """The last 5014 (tables ready) whose file is still there, or None."""
    row = last(svc, p, '5014')
    return row if row and os.path.isfile(ficheiro(svc, row['Ficheiro'])) else None


@server.op
def verinternet(svc, p):
    return '1'


@server.op
def TestaUltimaTransaccao(svc, p):
    row = last(svc, p)
    return 'true' if row and row['Tipo'] == (p.get('transteste') or '').strip() else 'false'


@server.op
def TestaUltimaTransaccaoMSG(svc, p):
    row = last(svc, p)
    if not row or row['Tipo'] != (p.get('transteste') or '').strip() or not row['Mensagem']:
        return ''
    close(svc, row['NumRegisto'])
    return row['Mensagem']


@server.op
def TabelasPDACheck(svc, p):
    row = tables(svc, p)
    return row['Data'].replace(' ', 'T') if row else NONE


@server.op
def TabelasPDA(svc, p):
    row = tables(svc, p)
    return row['Ficheiro'] if row else ''


@server.op
def PedidoActualizacaoPDA(svc, p):
    """Takes the 5021 request (its header must name the same vendor and supplier) and answers it."""
    p = dict(p, codecnvend=(p.get('codecnvend') or '').strip(), codfor=(p.get('codfor') or '').strip())
    data = base64.b64decode(p.get('amsg') or '')
    head = data.decode('latin-1')
    if head[30:34] != '5021' or head[0:10].strip() != p['codecnvend'] or head[10:20].strip() != p['codfor']:
        return '0'
    with open(svc.file('received', p.get('filename')), 'wb') as f:
        f.write(data)
    pedido = log(svc, p, '5021', p.get('filename'))  # open while the answer is made
    cfg = svc.store.vendor(p.get('utiliz'))
    try:
        if not cfg or (cfg['Fornecedor_CodigoECN'] or '').strip() != p['codfor']:
            raise ValueError('O vendedor %s não está registado no fornecedor %s.' % (p.get('utiliz'), p['codfor']))
        name = 'E%sR%sT5014N%s%s.ecn' % (re.sub(r'\W', '', p['codecnvend']), re.sub(r'\W', '', p['codfor']),
                                         now().translate({32: None, 45: None, 58: None}), secrets.token_hex(2))
        with open(ficheiro(svc, name), 'wb') as f:
            f.write(records(svc.store, cfg['Vendedor']).encode('latin-1', 'replace'))
        log(svc, p, '5014', name)
    except (ValueError, sqlite3.Error) as e:
        log(svc, p, '5022', mensagem='Pedido de actualização recusado: %s' % e)
    close(svc, pedido)
    return '1'


def recebe(svc, p, tipo):
    """A document the device sends as transaction tipo: the file amsg carries is kept in <data>/received and the
    transaction logged (delivered); its number, or 0 when the vendor (utiliz) isn't in the store or isn't registered
    with the supplier (codfor)."""
    p = dict(p, codecnvend=(p.get('codecnvend') or '').strip(), codfor=(p.get('codfor') or '').strip())
    cfg = svc.store.vendor(p.get('utiliz'))
    if not cfg or (cfg['Fornecedor_CodigoECN'] or '').strip() != p['codfor']:
        return '0'
    with open(svc.file('received', p.get('filename')), 'wb') as f:
        f.write(base64.b64decode(p.get('amsg') or ''))
    n = log(svc, p, tipo, p.get('filename'))
    close(svc, n)
    return str(n)


for _name, _tipo in (('EncomendaVend', '5013'), ('ReciboCliente', '5015'), ('PrecosConcorrencia', '5018'),
                     ('VisitasClientesPDA', '5023')):
    server.OPS[_name] = lambda svc, p, _tipo=_tipo: recebe(svc, p, _tipo)


def do_GET(self, plain=server.Handler.do_GET):
    """GET /temp/<name>: a record file the service built; other paths as before."""
    m = re.search(r'/temp/([^/]+)$', self.path.split('?')[0], re.I)
    if not m:
        return plain(self)
    try:
        path = ficheiro(self.server.svc, urllib.parse.unquote(m.group(1)))
    except ValueError:
        path = ''
    if not os.path.isfile(path):
        return self.send(404, 'O ficheiro não existe.\n', 'text/plain; charset=utf-8')
    with open(path, 'rb') as f:
        data = f.read()
    sys.stderr.write('GET %s -> %d bytes\n' % (self.path, len(data)))
    self.send_response(200)
    for k, v in (('Content-Type', 'text/plain; charset=iso-8859-1'), ('Content-Length', str(len(data))),
                 ('Connection', 'close')):
        self.send_header(k, v)
    self.end_headers()
    self.wfile.write(data)
    self.close_connection = True


server.Handler.do_GET = do_GET
