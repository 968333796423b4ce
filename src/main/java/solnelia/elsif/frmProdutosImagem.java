/*
 * Shows the image of one order line's product. onCreate reads the EncomendaLinha passed in the
 * intent under "encomendalinha" and labels the screen with the product's code and description.
 * MostraImagem then looks that code up in the ImagensProdutos table of the image database. Only
 * when no decodable image is found there does ObtemImagem ask the server for it on a background
 * thread. It then calls MostraImagem again to read what that request stored in the local table.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class frmProdutosImagem extends Activity {

	private Context ctx;
	private boolean bigscr;
	private EncomendaLinha m_encomenda;

	private ImageView imgProduto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx=this;

		bigscr=Funcoes.IsBigDisplay(this);

		if (bigscr)
			setContentView(R.layout.frmprodutosimagem_tab);
		else
			setContentView(R.layout.frmprodutosimagem);

		setTitle("Imagem do Produto");

		m_encomenda=(EncomendaLinha)getIntent().getSerializableExtra("encomendalinha");

		TextView lblProduto=(TextView)findViewById(R.id.prodimagem_lblProduto);
		lblProduto.setText(m_encomenda.Produto+"\n"+m_encomenda.ProdutoDescricao);

		imgProduto=(ImageView)findViewById(R.id.prodimagem_imgProduto);

		// Sem imagem na base de dados de imagens: pede-a ao servidor
		if (!MostraImagem())
			new ObtemImagem().execute();
	}

	/**
	 * Returns true only when a non-empty blob for the product decodes to a bitmap. A missing row,
	 * a null or zero-length blob, an undecodable blob or any database exception all leave the view
	 * untouched and return false.
	 */
	private boolean MostraImagem() {
		Bitmap bmp=null;
		try {
			DB_Image db=new DB_Image(ctx, MainMod.DB_EmpresaNameImg);
			db.open();
			Cursor rs=db.Database().rawQuery("Select Imagem from ImagensProdutos Where Codigo=?", new String[]{m_encomenda.Produto});
			if (rs.moveToFirst()) {
				byte[] img=rs.getBlob(rs.getColumnIndex("Imagem"));
				if (img!=null && img.length>0)
					bmp=BitmapFactory.decodeByteArray(img, 0, img.length);
			}
			rs.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bmp!=null)
			imgProduto.setImageBitmap(bmp);
		return bmp!=null;
	}

	private class ObtemImagem extends AsyncTask<Void, Void, String> {
		private final ProgressDialog dialog=new ProgressDialog(frmProdutosImagem.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("A obter a imagem do servidor...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Runs off the UI thread, so the progress dialog stays up and cannot be cancelled
			// until the reply comes back.
			return AndroidImportService.WSWebServiceToDevice1Img(ctx, "", m_encomenda.Produto, MainMod.ServerAddress, "Imagem", "",
					MainMod.SQLServer, MainMod.SQLDatabase, MainMod.SQLLogin, MainMod.SQLPassword);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// An empty reply counts as success, so the image is read again from the local table;
			// if it is still missing, the server has none for this product.
			if (result.equals("")) {
				if (!MostraImagem())
					new Alert(ctx).ShowInfoAlert("Atenção", "Não existe imagem para este produto!", "OK");
			} else {
				// Any other reply has its first four characters dropped and the rest shown; when
				// only blanks remain, the service's lastErrorMsg is shown instead.
				String msg=result.substring(4);
				if (msg.trim().length()==0 && AndroidImportService.lastErrorMsg!=null)
					msg=AndroidImportService.lastErrorMsg;
				new Alert(ctx).ShowInfoAlert("Atenção", "Não foi possível obter a imagem do produto!\n"+msg, "OK");
			}
		}
	}
}
