"""Store of the local stand-in services (stubs/server): the company's data in one SQLite file (store.db in the
data dir), created from seed.json on first use. It builds the plain SQLite files a device downloads (company,
inventory and image DB of one vendor) and takes the files a device uploads back in. Python 3 standard library only.
Used by server.py (IAndroidImport); other stand-in services import Store the same way and share the file."""
import base64
import datetime
import json
import os
import secrets
import sqlite3
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
# compact column types of seed.json "schema": name[:type]
TYPES = {'': "TEXT COLLATE NOCASE DEFAULT ''", 'i': 'INTEGER DEFAULT 0', 'r': 'REAL DEFAULT 0',
         'i1': 'INTEGER DEFAULT 1', 'i2': 'INTEGER DEFAULT 2', 'n': 'TEXT COLLATE NOCASE',
         'z': "TEXT COLLATE NOCASE DEFAULT '0'", 'b': 'BLOB'}
CLIENTES = "(Select Codigo From s.Clientes Where Vendedor In (:v,''))"
# which rows of the store go into a vendor's company DB (tables not named here: all rows)
SERVE = {'Config': 'Vendedor=:v', 'Clientes': "Vendedor In (:v,'')", 'Produtos': "Vendedor In (:v,'')",
         'UtilConfGeral': 'Utilizador In (Select Utilizador From s.Config Where Vendedor=:v)', 'Visitas': 'Vendedor=:v',
         'TabDescontos': "Cliente='' Or Cliente In " + CLIENTES, 'Bonus': "Cliente='' Or Cliente In " + CLIENTES}
SERVE.update({t: 'Cliente In ' + CLIENTES for t in
              ('MovCliente', 'MovProduto', 'RecibosLin', 'ClienteProdutos', 'ProdutosCliente', 'ClientesTabIva')})
SERVE['Recibos'] = "EnviadoSQL='S' And Cliente In " + CLIENTES  # processed ones; others would block the import
# the device's own work tables: kept in the store, served empty (rows there block the device's next import)
DEVICE_ONLY = ('Movimentos', 'MovEnc', 'MovEncLin', 'ImpostosMovProduto', 'ImpostosMovTerceiro', 'DadosTransporte',
               'ImpDocImpostosMovProduto')
DOC_TABLES = ('MovEnc', 'MovEncLin', 'ImpostosMovProduto', 'ImpostosMovTerceiro', 'DadosTransporte')


def ddl(table, spec):
    cols = ['NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT']
    for tok in ' '.join(spec).split():
        name, _, typ = tok.partition(':')
        cols.append('%s %s' % (name, TYPES[typ]))
    return 'CREATE TABLE %s (%s)' % (table, ', '.join(cols))


def now():
    return datetime.datetime.now().strftime('%Y-%m-%d %H:%M:%S')


def png(rgb):
    """A 16x16 PNG of one colour (seed pictures)."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + bytes.fromhex(rgb) * 16) * 16
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 16, 16, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def seed_value(v):
    """Seed placeholders: @Y this year, @D+n / @D-n today plus n days, @png:rrggbb a picture."""
    if not isinstance(v, str) or not v.startswith('@'):
        return v
    today = datetime.date.today()
    if v == '@Y':
        return str(today.year)
    if v.startswith('@D'):
        return (today + datetime.timedelta(days=int(v[2:]))).isoformat()
    if v.startswith('@png:'):
        return png(v[5:])
    raise ValueError('placeholder ' + v)


def _prime(bits):
    while True:
        n = secrets.randbits(bits) | (3 << (bits - 2)) | 1
        d, s = n - 1, 0
        while d % 2 == 0:
            d, s = d // 2, s + 1
        for a in (2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41):
            x = pow(a, d, n)
            if x in (1, n - 1):
                continue
            for _ in range(s - 1):
                x = x * x % n
                if x == n - 1:
                    break
            else:
                break
        else:
            return n


def rsa_parts(bits=1024):
    """A new RSA key as the 8 base64 parts the app keeps: modulus, exponent, P, Q, DP, DQ, InverseQ, D."""
    e = 65537
    while True:
        p, q = _prime(bits // 2), _prime(bits // 2)
        if p != q and (p - 1) % e and (q - 1) % e:
            break
    d = pow(e, -1, (p - 1) * (q - 1))
    b64 = lambda n: base64.b64encode(n.to_bytes((n.bit_length() + 7) // 8, 'big')).decode()
    return [b64(n) for n in (p * q, e, p, q, d % (p - 1), d % (q - 1), pow(q, -1, p), d)]


def _num(s):
    try:
        return int(str(s).strip() or 0)
    except ValueError:
        return 0


def _cols(con, db, table):
    return [r[1] for r in con.execute('Pragma %s.table_info(%s)' % (db, table))]


class Store:
    def __init__(self, data_dir, seed=os.path.join(HERE, 'seed.json')):
        os.makedirs(data_dir, exist_ok=True)
        with open(seed, encoding='utf-8') as f:
            self.seed = json.load(f)
        self.schema = self.seed['schema']
        self.path = os.path.join(data_dir, 'store.db')
        if not os.path.exists(self.path):
            self._create()

    def connect(self, path=None):
        con = sqlite3.connect(path or self.path, timeout=60)
        con.row_factory = sqlite3.Row
        return con

    def _create(self):
        tmp = self.path + '.new'
        if os.path.exists(tmp):
            os.remove(tmp)
        con = self.connect(tmp)
        with con:
            for db in ('company', 'img', 'store'):
                for table, spec in self.schema[db].items():
                    con.execute(ddl(table, spec))
            for table, (cols, *rows) in self.seed['rows'].items():
                for row in rows:
                    rec = dict(self.seed['defaults'].get(table, {}))
                    rec.update(zip(cols, map(seed_value, row)))
                    con.execute('Insert Into %s (%s) Values (%s)' % (table, ', '.join(rec), ', '.join('?' * len(rec))),
                                list(rec.values()))
            for name in ('NV', 'NK_CRY'):
                con.execute('Insert Into Parametros (Nome, par1, par2, par3, par4, par5, par6, par7, par8) '
                            'Values (?, ?, ?, ?, ?, ?, ?, ?, ?)', [name] + rsa_parts())
        con.close()
        os.replace(tmp, self.path)

    # ---- questions
    def _one(self, sql, *args):
        con = self.connect()
        try:
            return con.execute(sql, args).fetchone()
        finally:
            con.close()

    def vendor(self, vend):
        """The store's Config row of the vendor (a dict), or None."""
        row = self._one('Select * From Config Where Vendedor=?', vend or '')
        return dict(row) if row else None

    def pending_receipts(self, vend):
        """Receipts of the vendor's clients that the office has not processed yet (Recibos.EnviadoSQL<>'S')."""
        return self._one("Select Count(*) From Recibos Where IfNull(EnviadoSQL,'')<>'S' And Cliente In "
                         "(Select Codigo From Clientes Where Vendedor In (?,''))", vend or '')[0]

    def image(self, codigo):
        row = self._one('Select Imagem From ImagensProdutos Where Codigo=? And Imagem Is Not Null', codigo or '')
        return row[0] if row else None

    def parameters(self, name):
        """The 8 key parts kept under name ('NV' or 'NK_CRY')."""
        row = self._one('Select par1, par2, par3, par4, par5, par6, par7, par8 From Parametros Where Nome=?', name)
        return list(row) if row else []

    # ---- files for the device
    def build(self, kind, vend, out):
        """Writes the plain SQLite file of kind 'company', 'inv' or 'img' for vendor vend to out."""
        if os.path.exists(out):
            os.remove(out)
        con = sqlite3.connect(out)
        try:
            for table, spec in self.schema[kind].items():
                con.execute(ddl(table, spec))
            con.execute('Attach Database ? As s', (self.path,))
            getattr(self, '_fill_' + kind)(con, {'v': vend})
            con.commit()
            con.execute('Detach Database s')
        finally:
            con.close()

    def _fill_company(self, con, v):
        for table in self.schema['company']:
            if table not in DEVICE_ONLY:
                con.execute('Insert Into main.%s Select * From s.%s Where %s' % (table, table, SERVE.get(table, '1')), v)
        con.execute('Update Config Set UltimaImportacao=?', (now(),))

    def _fill_inv(self, con, v):
        con.execute("Insert Into ProdutosInventario (Produto, ProdutoDescricao, Armazem, Localizacao, Grupo, Familia, "
                    "SubFamilia, Existencia, Lote, DataFabrico, DataValidade) Select e.Produto, p.Descricao, e.Armazem, "
                    "e.Localizacao, p.Grupo, p.Familia, p.SubFamilia, e.Existencia, e.Lote, e.DataFabrico, e.DataValidade "
                    "From s.ArmazensExistencia e Join s.Produtos p On p.Codigo=e.Produto "
                    "Where p.Vendedor In (:v,'') Order By p.Descricao, e.Armazem", v)
        con.execute("Insert Into ProdutosInventarioTabelas (Tabela, Codigo, Descricao) "
                    "Select 'armazens', Codigo, Descricao From s.Armazens Order By Codigo")
        for tabela, col in (('localizacao', 'Localizacao'), ('grupopro', 'Grupo'), ('fampro', 'Familia'),
                            ('subfampro', 'SubFamilia')):
            con.execute("Insert Into ProdutosInventarioTabelas (Tabela, Codigo, Descricao) Select Distinct ?, %s, %s "
                        "From ProdutosInventario Where %s<>'' Order By %s" % (col, col, col, col), (tabela,))

    def _fill_img(self, con, v):
        con.execute("Insert Into main.ImagensProdutos Select * From s.ImagensProdutos "
                    "Where Codigo In (Select Codigo From s.Produtos Where Vendedor In (:v,''))", v)

    # ---- files from the device
    def take_in(self, kind, vend, path):
        """Moves what an uploaded company ('company') or inventory ('inv') DB of vendor vend holds into the store,
        in one transaction. Raises ValueError when the file is not such a DB."""
        con = self.connect()
        try:
            con.execute('Attach Database ? As u', (path,))
            with con:
                getattr(self, '_take_' + kind)(con, vend)
        finally:
            con.close()

    def _copy(self, con, table, where, args=(), **fixed):
        """Copies the rows of u.table that match where into the store (common columns; fixed ones set)."""
        have = set(_cols(con, 'main', table))
        cols = [c for c in _cols(con, 'u', table) if c in have and c != 'NumRegisto' and c not in fixed]
        if not cols:
            return 0
        sql = 'Insert Into main.%s (%s) Select %s From u.%s x Where %s' % (
            table, ', '.join(cols + list(fixed)), ', '.join(['x.' + c for c in cols] + ['?'] * len(fixed)), table, where)
        return con.execute(sql, list(fixed.values()) + list(args)).rowcount

    def _take_company(self, con, vend):
        if not _cols(con, 'u', 'Config') or not _cols(con, 'u', 'MovEnc'):
            raise ValueError('o ficheiro recebido não é a base de dados da empresa')
        # orders: closed documents not yet in the store, their lines, taxes and transport data; lines -> MovProduto
        con.execute('Drop Table If Exists temp.novos')
        con.execute("Create Temp Table novos As Select Tipo, Numero, Ano From u.MovEnc Where Numero<>'' "
                    "Except Select Tipo, Numero, Ano From main.MovEnc")
        for table in DOC_TABLES:
            if _cols(con, 'u', table):
                self._copy(con, table, "(x.Tipo, x.Numero, x.Ano) In (Select Tipo, Numero, Ano From temp.novos)")
        con.execute("Insert Into main.MovProduto (Cliente, Produto, Data, Tipo, Numero, AfectaStk, AfectaCli, Quantidade, "
                    "Preco, Desconto1, Desconto2, Desconto3) Select e.Codigo, l.Codigo, e.Data, e.Tipo, e.Numero, '', '', "
                    "l.QuantNormal, l.Preco, l.DescontoPer1, l.DescontoPer2, l.DescontoPer3 From u.MovEnc e "
                    "Join u.MovEncLin l On l.Tipo=e.Tipo And l.Numero=e.Numero And l.Ano=e.Ano "
                    "Where e.CliFor='C' And IfNull(e.Estado,'')<>'A' "
                    "And (e.Tipo, e.Numero, e.Ano) In (Select Tipo, Numero, Ano From temp.novos) Order By l.NumRegisto")
        # receipts not sent before: kept as processed, applied to the client's documents and balance
        con.execute('Drop Table If Exists temp.novrec')
        con.execute("Create Temp Table novrec As Select Tipo, Numero From u.Recibos Where IfNull(EnviadoSQL,'')<>'S' "
                    "Except Select Tipo, Numero From main.Recibos")
        rec = '(%s, %s) In (Select Tipo, Numero From temp.novrec)'
        self._copy(con, 'Recibos', rec % ('x.Tipo', 'x.Numero'), EnviadoSQL='S', EnviadoECN='S')
        self._copy(con, 'RecibosLin', rec % ('x.ReciboTipo', 'x.ReciboNum'))
        for r in con.execute("Select Cliente, Valor From u.Recibos x Where IfNull(Estado,'')<>'A' And "
                             + rec % ('x.Tipo', 'x.Numero')).fetchall():
            con.execute('Update main.Clientes Set Saldo=Saldo-? Where Codigo=?', (r['Valor'], r['Cliente']))
        for r in con.execute("Select l.* From u.RecibosLin l Join u.Recibos x On x.Tipo=l.ReciboTipo And "
                             "x.Numero=l.ReciboNum Where IfNull(x.Estado,'')<>'A' And "
                             + rec % ('x.Tipo', 'x.Numero')).fetchall():
            for tipo, num, data in ((r['DocTipo'], r['DocNum'], r['DocData']),
                                    (r['CreditoTipo'], r['CreditoNum'], r['CreditoData'])):
                if tipo:
                    con.execute('Update main.MovCliente Set SaldoDoc=SaldoDoc-? Where Cliente=? And '
                                'substr(Tipo,1,3)=? And Numero=? And Data=?', (r['DocValor'], r['Cliente'], tipo, num, data))
        # document and receipt numbering goes on from where the device left it
        for r in con.execute('Select Tipo, Ano, UltHash, UltData, UltNum From u.TipoMovHash').fetchall():
            cur = con.execute('Select UltNum From main.TipoMovHash Where Tipo=? And Ano=?', (r['Tipo'], r['Ano'])).fetchone()
            if cur is None:
                con.execute('Insert Into main.TipoMovHash (Tipo, Ano, UltHash, UltData, UltNum) Values (?, ?, ?, ?, ?)', tuple(r))
            elif _num(r['UltNum']) > _num(cur[0]):
                con.execute('Update main.TipoMovHash Set UltHash=?, UltData=?, UltNum=? Where Tipo=? And Ano=?',
                            (r['UltHash'], r['UltData'], r['UltNum'], r['Tipo'], r['Ano']))
        dev = con.execute('Select * From u.Config').fetchone()
        mine = con.execute('Select * From main.Config Where Vendedor=?', (vend,)).fetchone()
        if dev is not None and mine is not None:
            for n in ('', '1'):
                keys = [k for k in ('UltNumeroRec', 'UltDataRec', 'UltHashRec') if k + n in dev.keys()]
                if keys and _num(dev['UltNumeroRec' + n]) > _num(mine['UltNumeroRec' + n]):
                    con.execute('Update main.Config Set %s Where Vendedor=?' % ', '.join(k + n + '=?' for k in keys),
                                [dev[k + n] for k in keys] + [vend])
        con.execute('Update main.Config Set UltimaExportacao=? Where Vendedor=?', (now(), vend))
        # visits, competitor prices and their lists, products made on the device
        self._copy(con, 'Visitas', 'Not Exists (Select 1 From main.Visitas m Where m.Guid=x.Guid And m.Data=x.Data '
                   'And m.Hora=x.Hora And m.Cliente=x.Cliente)', Vendedor=vend, EnviadoECN='S')
        self._copy(con, 'Concorrencia', 'Not Exists (Select 1 From main.Concorrencia m Where m.guid=x.guid And '
                   'm.Data=x.Data And m.Produto=x.Produto And m.Concorrente=x.Concorrente)', EnviadoECN='S')
        for table, col in (('ConcorrenciaConc', 'Concorrente'), ('ConcorrenciaObs', 'Observa')):
            for src in (table, 'Concorrencia'):
                if _cols(con, 'u', src):
                    con.execute("Insert Into main.%s (%s) Select Distinct %s From u.%s Where Trim(%s)<>'' And %s Not In "
                                "(Select %s From main.%s)" % (table, col, col, src, col, col, col, table))
        if 'ParaCriar' in _cols(con, 'u', 'Produtos'):
            self._copy(con, 'Produtos', 'IfNull(x.ParaCriar,0)=1 And x.Codigo Not In (Select Codigo From main.Produtos)',
                       ParaCriar=0, Vendedor=vend)

    def _take_inv(self, con, vend):
        if not _cols(con, 'u', 'ProdutosInventario'):
            raise ValueError('o ficheiro recebido não é a base de dados de inventário')
        when = now()
        for r in con.execute('Select Armazem, Produto, Lote, Localizacao, Quantidade, Existencia '
                             'From u.ProdutosInventario Where Quantidade<>0').fetchall():
            con.execute('Insert Into main.Contagens (Vendedor, Data, Armazem, Produto, Lote, Localizacao, Quantidade, '
                        'Existencia) Values (?, ?, ?, ?, ?, ?, ?, ?)', [vend, when] + list(r))
            key = (r['Produto'], r['Armazem'], r['Lote'] or '', r['Localizacao'] or '')
            if not con.execute('Update main.ArmazensExistencia Set Existencia=? Where Produto=? And Armazem=? And '
                               'Lote=? And Localizacao=?', (r['Quantidade'],) + key).rowcount:
                con.execute('Insert Into main.ArmazensExistencia (Produto, Armazem, Lote, Localizacao, Existencia) '
                            'Values (?, ?, ?, ?, ?)', key + (r['Quantidade'],))
            con.execute('Update main.Produtos Set Existencia=(Select Sum(Existencia) From main.ArmazensExistencia '
                        'Where Produto=?) Where Codigo=?', (r['Produto'], r['Produto']))
