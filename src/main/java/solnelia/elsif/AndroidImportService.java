/*
 * Static SOAP 1.1 clients, built on ksoap2 with .NET-style envelopes, for a remote import service.
 * They fetch parameters, check, size, download, upload and delete server files by chunk, ask
 * whether receipts are pending, and store a product image in the local image database. Each method
 * builds a SoapObject from named properties, turns off HTTP keep-alive, calls one action and
 * converts the response to a string or a number. Failures are reported in-band: string results
 * start with "exp_", while numeric results become 0 or -2. The detail goes into the shared static
 * lastErrorMsg, which CheckFile and GetFileSize do not clear before they run.
 */
package solnelia.elsif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;

import java.net.ConnectException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AndroidImportService {
    /**
     * Shared by every method: it holds either an exception message or a server reply that starts
     * with "exp_", and it reflects only the last call that wrote it.
     */
    public static String lastErrorMsg="";

	/**
	 * Sends p1, p2 and requestedPar (the int converted to a string) to WEG_getPars at the given
	 * url. Returns the server's string, or "exp_" plus an error message.
	 */
	static String WsGetK(String url,String p1,String p2,int RequestedPar)   
	{
		lastErrorMsg = "";
		SoapObject sobj = new SoapObject("http://tempuri.org/","WEG_getPars");
		PropertyInfo propP1 = new PropertyInfo();
		propP1.setName("p1");
		propP1.setValue(p1);
		sobj.addProperty(propP1);
		PropertyInfo propP2 = new PropertyInfo();
		propP2.setName("p2");
		propP2.setValue(p2);
		sobj.addProperty(propP2);
		PropertyInfo propRequestedPar = new PropertyInfo();
		propRequestedPar.setName("requestedPar");
		propRequestedPar.setValue(String.valueOf(RequestedPar));
		sobj.addProperty(propRequestedPar);
		// http.keepAlive is a JVM-wide property, so it also applies to other HttpURLConnection
		// users in the process.
		System.setProperty("http.keepAlive", "false");
		SoapSerializationEnvelope soapEnvelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// With dotNet set, ksoap2 writes the parameters in the namespace-qualified form that .NET
		// services expect.
		soapEnvelope.dotNet = true; 
		soapEnvelope.setOutputSoapObject(sobj);
		// The timeout is in milliseconds: 600000 is ten minutes.
		HttpTransportSE httpTransport=new HttpTransportSE(url,600000);
		try {
			httpTransport.call("http://tempuri.org/IAndroidImport/WEG_getPars", soapEnvelope);
			return (soapEnvelope.getResponse().toString());
			}catch (ConnectException ce) {
				lastErrorMsg = ce.getMessage();
				return "exp_Verifique se tem ligação ao servidor e se o mesmo tem o serviço de importação disponível";
			}
		catch (Exception e) {
			lastErrorMsg = e.getMessage();
			return "exp_"+e.getMessage();			
		}			
	}

    /**
     * Requests Length units starting at StartIndex of the named server file from
     * MainMod.ServerAddress and returns the server's string reply unchanged, or "exp_" plus the
     * error.
     */
    public static String GetFileChuk(String db_filename,int StartIndex,int Length)
    {
        lastErrorMsg = "";
        final String URL_ASMX2 = MainMod.ServerAddress;
        final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/GetFileChunk_New";
        final String METHOD_NAME = "GetFileChunk_New";
        SoapObject obj = new SoapObject("http://tempuri.org/", METHOD_NAME);
        PropertyInfo propFileName= new PropertyInfo();
        propFileName.setName("db_filename");
        propFileName.setValue(db_filename);
        obj.addProperty(propFileName);
        PropertyInfo propStartIndex= new PropertyInfo();
        propStartIndex.setName("StartIndex");
        // Unlike in WsGetK, the integers here are sent as ints rather than as strings.
        propStartIndex.setValue(StartIndex);
        obj.addProperty(propStartIndex);
        PropertyInfo propLength= new PropertyInfo();
        propLength.setName("Length");
        propLength.setValue(Length);
        obj.addProperty(propLength);

        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope soapEnvelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(obj);
        HttpTransportSE httpTransport=new HttpTransportSE(URL_ASMX2,600000);
                try {
                     httpTransport.call(SOAP_ACTION, soapEnvelope);
                    String retorno = (soapEnvelope.getResponse().toString());
                     // The prefix check lowercases the reply, so "EXP_" also counts as an error;
                     // the reply is returned unchanged either way.
                     if( retorno.toLowerCase().startsWith("exp_")==true) lastErrorMsg = retorno;
                    return retorno;
                   }catch (ConnectException ce) {
                        lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
                        return "exp_"+lastErrorMsg;
                    }
                catch(Exception e)
                {
                    lastErrorMsg = e.getMessage();
                    return "exp_"+lastErrorMsg;
                }
    }
    /**
     * Asks the service about file fn and returns its reply; any failure yields "", so an empty
     * reply and an error can only be told apart through lastErrorMsg.
     */
    public static String CheckFile(String fn)
    {
    	  final String URL_ASMX2 = MainMod.ServerAddress;
    	  String SOAP_ACTION = "http://tempuri.org/IAndroidImport/CheckFile_New";
          SoapObject obj = new SoapObject("http://tempuri.org/", "CheckFile_New");
          PropertyInfo propI_Pp = new PropertyInfo();          
          propI_Pp.setName("i_pp");
          // A constant i_pp value is sent with every request.
          propI_Pp.setValue("CHECKFILE_KEY_PLACEHOLDER");
          obj.addProperty(propI_Pp);
          PropertyInfo propfn = new PropertyInfo();
          propfn.setName("fn");
          propfn.setValue(fn);
          obj.addProperty(propfn);
          System.setProperty("http.keepAlive", "false");
          SoapSerializationEnvelope soapEnvelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
          soapEnvelope.dotNet = true;
          soapEnvelope.setOutputSoapObject(obj);
          HttpTransportSE httpTransport;
        try {
            // A two-minute timeout; the constructor sits in its own try block so that it returns
            // "" before any call is made.
            httpTransport = new HttpTransportSE(URL_ASMX2, 120000);
        }catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
          try {
              httpTransport.call(SOAP_ACTION, soapEnvelope);
              String retorno = (soapEnvelope.getResponse().toString());
              if( retorno.toLowerCase().startsWith("exp_")==true) { lastErrorMsg = retorno; return ""; }
              return retorno;
           }catch(Exception e)
           {
                e.printStackTrace();
                lastErrorMsg = e.getMessage();
                return "";
           }
    }

    /**
     * Returns the file size parsed from the reply by Funcoes.long_dr; any failure returns 0, so a
     * zero-length file and an error look alike except through lastErrorMsg.
     */
    public static long GetFileSize(String db_filename)
    {
        final String URL_ASMX2 = MainMod.ServerAddress;
        final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/GetFileSize";
        final String METHOD_NAME = "GetFileSize";
        SoapObject obj = new SoapObject("http://tempuri.org/", METHOD_NAME);
        PropertyInfo propFileName= new PropertyInfo();
        propFileName.setName("db_filename");
        propFileName.setValue(db_filename);
        obj.addProperty(propFileName);
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope soapEnvelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(obj);
        HttpTransportSE httpTransport;
        try {
            httpTransport = new HttpTransportSE(URL_ASMX2, 120000);
        }catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
        try {
            httpTransport.call(SOAP_ACTION, soapEnvelope);
            String retorno = (soapEnvelope.getResponse().toString());
            if( retorno.toLowerCase().startsWith("exp_")==true) { lastErrorMsg = retorno; return 0; }
            long fsize = Funcoes.long_dr(retorno);
            return fsize;
        }catch(Exception e)
        {
            e.printStackTrace();
            lastErrorMsg = e.getMessage();
            return 0;
        }
    }
    /**
     * Any reply is ignored; the only sign of the outcome is whether lastErrorMsg is empty
     * afterwards.
     */
    public static void KillFile(String db_FileName)
    {
        lastErrorMsg = "";
        final String URL_ASMX2 = MainMod.ServerAddress;
        final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/KillFile";
        final String METHOD_NAME = "KillFile";
        SoapObject obj = new SoapObject("http://tempuri.org/", METHOD_NAME);
        PropertyInfo propFileName= new PropertyInfo();
        propFileName.setName("db_filename");
        propFileName.setValue(db_FileName);
        obj.addProperty(propFileName);
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope soapEnvelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(obj);
        HttpTransportSE httpTransport=new HttpTransportSE(URL_ASMX2,600000);
        try {
            httpTransport.call(SOAP_ACTION, soapEnvelope);
        }catch (ConnectException ce) {
            lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
        }
        catch(Exception e)
        {
            lastErrorMsg = e.getMessage();
        }
    }
    /**
     * Uploads data as one chunk of the named file; StartIndex and Length are sent as given and are
     * not checked against data.length here.
     */
    public static String SendFileChuk(String db_filename,int StartIndex,int Length,byte[] data)
    {
        lastErrorMsg = "";
        final String URL_ASMX2 = MainMod.ServerAddress;

        final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/SendFileChunk";
        final String METHOD_NAME = "SendFileChunk";
        SoapObject obj = new SoapObject("http://tempuri.org/", METHOD_NAME);
        PropertyInfo propFileName= new PropertyInfo();
        propFileName.setName("db_filename");
        propFileName.setValue(db_filename);
        obj.addProperty(propFileName);
        PropertyInfo propStartIndex= new PropertyInfo();
        propStartIndex.setName("StartIndex");
        propStartIndex.setValue(StartIndex);
        obj.addProperty(propStartIndex);
        PropertyInfo propLength= new PropertyInfo();
        propLength.setName("Length");
        propLength.setValue(Length);
        obj.addProperty(propLength);
        PropertyInfo propData= new PropertyInfo();
        propData.setName("data");
        propData.setValue(data);
        obj.addProperty(propData);
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope soapEnvelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(obj);
        HttpTransportSE httpTransport=new HttpTransportSE(URL_ASMX2,600000);
        try {
            // Registering MarshalBase64 before the call lets ksoap2 serialize the byte[] property
            // as base64; without it the array can't be marshalled.
            new MarshalBase64().register(soapEnvelope);
            httpTransport.call(SOAP_ACTION, soapEnvelope);
            String retorno = (soapEnvelope.getResponse().toString());
            if( retorno.toLowerCase().startsWith("exp_")==true) lastErrorMsg = retorno;
            return retorno;
        }catch (ConnectException ce) {
            lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
            return "exp_"+lastErrorMsg;
        }
        catch(Exception e)
        {
            lastErrorMsg = e.getMessage();
            return "exp_"+lastErrorMsg;
        }
    }

    /**
     * Sends the SQL connection details and the seller codes to TemRecibosPorProcessar at UrlWS and
     * returns the integer reply, or -2 on any failure.
     */
    public static int WSTemRecibosPorProcessar(String UrlWS,String SQLServer,String SQLLogin,String SQLPwd,String SQLDBName,String vendedor,String codecn_vend,String codecn_forn)
    {
        lastErrorMsg = "";
        try {
            final String URL_ASMX2 = UrlWS;
            final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/TemRecibosPorProcessar";
            final String METHOD_NAME = "TemRecibosPorProcessar";
            SoapObject obj = new SoapObject("http://tempuri.org/", METHOD_NAME);
            PropertyInfo propSQLServer = new PropertyInfo();
            propSQLServer.setName("SQLServer");
            propSQLServer.setValue(SQLServer);
            obj.addProperty(propSQLServer);
            PropertyInfo propSQLLogin = new PropertyInfo();
            propSQLLogin.setName("SQLLogin");
            propSQLLogin.setValue(SQLLogin);
            obj.addProperty(propSQLLogin);
            PropertyInfo propSQLPwd = new PropertyInfo();
            propSQLPwd.setName("SQLPwd");
            propSQLPwd.setValue(SQLPwd);
            obj.addProperty(propSQLPwd);
            PropertyInfo propSQLDBName = new PropertyInfo();
            propSQLDBName.setName("SQLDBName");
            propSQLDBName.setValue(SQLDBName);
            obj.addProperty(propSQLDBName);
            PropertyInfo propvendedor = new PropertyInfo();
            propvendedor.setName("vendedor");
            propvendedor.setValue(vendedor);
            obj.addProperty(propvendedor);
            PropertyInfo propcodecn_vend = new PropertyInfo();
            propcodecn_vend.setName("codecn_vend");
            propcodecn_vend.setValue(codecn_vend);
            obj.addProperty(propcodecn_vend);
            PropertyInfo propcodecn_forn = new PropertyInfo();
            propcodecn_forn.setName("codecn_forn");
            propcodecn_forn.setValue(codecn_forn);
            obj.addProperty(propcodecn_forn);

            System.setProperty("http.keepAlive", "false");
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(obj);
            HttpTransportSE httpTransport = new HttpTransportSE(URL_ASMX2, 600000);
            httpTransport.call(SOAP_ACTION, soapEnvelope);
            // Integer.valueOf throws on non-numeric text, such as an "exp_" reply, and that case
            // also ends in the catch and returns -2.
            return Integer.valueOf((soapEnvelope.getResponse().toString()));

        }catch(Exception ce) {
            lastErrorMsg = ce.getMessage();
            return (-2);
        }
    }

    /**
     * Runs in two phases: it fetches the base64 image for codigo_artigo, then updates or inserts
     * it in ImagensProdutos of the image database. It returns "" on success, the server's reply
     * when that starts with "exp_", "exp_" plus the message on a transport error, and a bare
     * "exp_" on a storage error.
     */
    static String WSWebServiceToDevice1Img(Context ctx,String outDir,String codigo_artigo,String url,String campo,String Dir,String SQLSrvr,String SQLDB,String SQLLogin,String SQLPwd)
    {
   	  String result = "";
 	  lastErrorMsg = "";
      String sadServer = url;
  	  final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/SQLToDevice1Img";
      final String METHOD_NAME = "SQLToDevice1Img";
      SoapObject obj = new SoapObject("http://tempuri.org/", METHOD_NAME);
      PropertyInfo propPp= new PropertyInfo();
      propPp.setName("pp");
      propPp.setValue("IMAGE_SERVICE_KEY_PLACEHOLDER");
      obj.addProperty(propPp);
      PropertyInfo propProduto= new PropertyInfo();
      propProduto.setName("produto");
      propProduto.setValue(codigo_artigo);
      obj.addProperty(propProduto);

      PropertyInfo prop_S= new PropertyInfo();
      prop_S.setName("s");
      prop_S.setValue(SQLSrvr);
      obj.addProperty(prop_S);
      PropertyInfo prop_DB= new PropertyInfo();
      prop_DB.setName("db");
      prop_DB.setValue(SQLDB);
      obj.addProperty(prop_DB);
      PropertyInfo prop_U= new PropertyInfo();
      prop_U.setName("u");
      prop_U.setValue(SQLLogin);
      obj.addProperty(prop_U);
      PropertyInfo prop_P= new PropertyInfo();
      prop_P.setName("p");
      prop_P.setValue(SQLPwd);
      obj.addProperty(prop_P);

      System.setProperty("http.keepAlive", "false");
      SoapSerializationEnvelope soapEnvelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
      soapEnvelope.dotNet = true;
      soapEnvelope.setOutputSoapObject(obj);
      HttpTransportSE httpTransport=new HttpTransportSE(sadServer,600000);
      byte[] arrBytImage;
      try {
	        httpTransport.call(SOAP_ACTION, soapEnvelope);
	        String sap = (soapEnvelope.getResponse().toString());
	        // A server-side error reply is returned as it is, and lastErrorMsg stays empty on this
	        // path.
	        if(sap.toLowerCase().startsWith("exp_")==true)
	        {
	          return sap;
	        }
	        arrBytImage = Base64.decode(sap);
	   }catch(Exception ce) {
         lastErrorMsg = ce.getMessage();
  	    return "exp_"+ce.getMessage();
  	  }
      // errors while validating or storing the image only return the bare "exp_" prefix
      DB_Image di = null;
      try {
	        // The decoded bitmap is only a check that the bytes form an image and is then
	        // discarded; if it fails, the method returns "exp_" and leaves lastErrorMsg empty.
	        if (BitmapFactory.decodeByteArray(arrBytImage, 0, arrBytImage.length) == null) return "exp_";
	        di = new DB_Image(ctx,MainMod.DB_EmpresaNameImg);
	        di.open();
	        int rowcount = 0;
	        String[] args = new String[1];
	        args[0] = codigo_artigo;
	        // The row count for the code decides between update and insert.
	        Cursor c = di.Database().rawQuery("Select * from ImagensProdutos where codigo=? ",args);
	        if(c!=null && c.getCount()>0) rowcount = c.getCount();
	        c.close();
	        if(rowcount>0)
	        {
	         	ContentValues values = new ContentValues();
        	    values.put("Imagem",arrBytImage);
      		    // The update filters on "Codigo" while the query uses "codigo"; both match because
      		    // SQLite column names are case-insensitive.
      		    di.Database().update("ImagensProdutos",values,"Codigo=?",args );
	        }
	        else
	        {
	        	ContentValues values = new ContentValues();
            	values.put("Codigo",codigo_artigo);
            	values.put("Imagem",arrBytImage);
           		di.Insert("ImagensProdutos",values);
	        }
	   	    di.close();
	        result = "";
	   }catch(Exception ce) {
         // Closes the image database on the error path too, since di is only non-null once it has
         // been created.
         if (di != null) di.close();
         lastErrorMsg = ce.getMessage();
  	    return "exp_";
  	  }
	    return result;
    }
}
