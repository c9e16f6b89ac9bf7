/*
 * Scans barcodes through the ZXing embedded scanner and writes QR codes as PNG files. Scan results
 * come back through the host activity rather than as a return value, so scan caches the callback
 * names in fields of app before it starts. generate returns a file path synchronously.
 */
package com.runner;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Bridge creates this with new rather than starting it as an activity; it uses app.contexto
 * whenever it needs a context.
 */
public class BarcodeUtils extends Activity {
 
    Context contexto;
    public String code ="";

	public BarcodeUtils(){    
	}	

	/**
	 * For scan, args is [barType, success, error, form reference]; for generate it is [text].
	 * Unknown actions return null.
	 */
	public String execute(String action, JSONArray args) throws JSONException{

		if(action.equals("scan")){
			return this.scan(
						args.get(0).toString(),
						args.get(1).toString(),
						args.getString(2),
						args.getString(3));
		}else if(action.equals("generate")){

			return this.generate(
						args.get(0).toString());
		}

		return null;
	}
   
    /**
     * Returns null; the scan outcome is delivered later through the host activity using the cached
     * names.
     */
    public String scan(String barType,String funcsucess, String funcerror, String formreference){
 		
		// Cache para conseguir lidar com as intent externas
    	app.BarcodeFuncSucess = funcsucess;
    	app.BarcodeFuncError = funcerror;
    	app.FormReference = formreference;
        
        // For Qr/bar codes
        IntentIntegrator intentIntegrator = new IntentIntegrator((Activity) app.contexto);

        // Extras
        intentIntegrator.addExtra("SCAN_WIDTH", 800);
        // The scan area is 800 by 200, and the result stays on screen for 3000 ms.
        intentIntegrator.addExtra("SCAN_HEIGHT", 200);
        intentIntegrator.addExtra("RESULT_DISPLAY_DURATION_MS", 3000L);
        intentIntegrator.addExtra("PROMPT_MESSAGE", "Executando Leitura");

        // Fazendo Scan
        intentIntegrator.initiateScan();

        return null;
    }

	/**
	 * Returns false for every action.
	 */
	public boolean isSynch(String action){
		return false;
    }  

	/**
	 * Encodes the text as a 2000 by 2000 QR matrix, saves it as a PNG in the private "imageDir"
	 * directory under a name stamped to the second, and returns the absolute path. Any encoding or
	 * file error is printed and null is returned. A path from here can be passed to A920Utils
	 * printQrCode.
	 */
	public String generate(String txt){
		   MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
	        try {
	            BitMatrix bitMatrix = multiFormatWriter.encode(txt, BarcodeFormat.QR_CODE
	                    , 2000, 2000);
	            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
	            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
	            ContextWrapper cw = new ContextWrapper(app.contexto);
	            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
	            String fileName = "qrcode_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_.png";
	            File fileQrCode = new File(directory, fileName);
	            FileOutputStream fos = new FileOutputStream(fileQrCode);
	            // PNG is lossless, so the quality value 100 has no effect.
	            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	            fos.close();
	            return fileQrCode.getAbsolutePath();

	        } catch (WriterException e) {
	            e.printStackTrace();

	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }

	        return null;
	}
    
}
