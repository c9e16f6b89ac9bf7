package com.runner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;

/**
 * TCP client for a pinpad. Messages are lines of "key = value" fields, and a response ends with
 * the line containing "999-999".
 */
public class PinpadUtils {

    private Socket clientSocket = null;
	private BufferedReader in = null;
	private PrintWriter out = null;
	
	private boolean isFinished = false;
	
	private String onSuccessFunc;
	private String onErrorFunc;
	
	public String execute(String action, JSONArray args) {
		try{
			
			/* CONNECTION PINPAD PLUGIN METHODS */
			if(action.equals("connection")){
				// The port arrives as a string and is parsed here.
				return connection( args.getString(0), Integer.parseInt(args.getString(1)) );
			}
			else if(action.equals("verifyConnection")){
				return verifyConnection();
			}
			else if(action.equals("disConnect")){
				return disConnect();
			}
			else if(action.equals("sendMessage")){
				return sendMessage(args.getString(0));
			}
			else if(action.equals("awaitingResponse")){
				onSuccessFunc = args.getString(0);
				onErrorFunc = args.getString(1);
				
				awaitingResponse();
				
				return "NO_RESULT";
			}
			else{
				return "Action '" + action + "' not found!";
			}
		}catch(Exception e){
			e.printStackTrace();
			return e.getMessage();
		} 
	}
	
	
	/******************************/
	/* CONNECTION PINPAD PLUGIN METHODS */
	/******************************/
	public String connection(String ip, int porta) {
		try {
			// An open socket is reused; a new one waits at most 1000 ms to connect.
			if (clientSocket == null || !clientSocket.isConnected() || clientSocket.isClosed()) {
				clientSocket = new Socket();
				clientSocket.connect(new InetSocketAddress(ip, porta),1000);
			}
			return verifyConnection();
		} catch (IOException e) {
			return "0";
		}
	}
	
	public String verifyConnection(){
		String result = "0";
		try {
			// The streams are rebuilt on every check. The result is "1" only when the handshake
			// gets a reply.
			if (clientSocket.isConnected()) {
				out = new PrintWriter(clientSocket.getOutputStream(), true);
				in = new BufferedReader(new InputStreamReader(
						clientSocket.getInputStream()));

				if (verifyClient20()) {
					result = "1";
				}
			}
		} catch (IOException e) {
		}
		return result;
	}
	
	public String disConnect() {
		try {
			clientSocket.close();
			return "1";
		} catch (IOException e) {
			return "0";
		}
	}
	
	public boolean verifyClient20() {
		// Handshake message; its final "999-999" field tells readResponse where the reply ends.
		String result = sendMessage("000-000 = ATV\r\n001-000 = 1\r\n999-999 = 0");
		// sendMessage answers "" when the write or read fails, or when the pinpad hangs up.
		return result != null && !result.isEmpty();
	}
	
	public String sendMessage(String msg) {
		try {
			out.println(msg);
			String mensagem = in.readLine();
			return readResponse(mensagem);
		} catch (IOException e) {
			System.out.println(e.getMessage());
			return "";
		}
	}
	
	public String verificaPagamentoFinalizado(String paramToVerify, String response) {
		// The response's fields are "key = value" pieces joined with "|".
		String mensagemVetor[] = response.split("\\|");

		for (int i = 0; i < mensagemVetor.length; i++) {
			String campo[] = mensagemVetor[i].split("=", 2);
			if (campo.length == 2 && campo[0].trim().equals(paramToVerify)) {
				return campo[1].trim();
			}
		}

		return "";
	}
	
	/**
	 * Joins lines with "|" up to and including the line containing "999-999". For example, "a"
	 * then "999-999 = 0" gives "a|999-999 = 0". If the stream ends first, whatever has been read
	 * is returned, "" when nothing was.
	 */
	public String readResponse(String mensagem) throws IOException {

		StringBuilder builder = new StringBuilder();
		while (mensagem != null) {
			builder.append(mensagem + "|");
			if (builder.toString().indexOf("999-999") == -1) {
				mensagem = in.readLine();
			} else {
				mensagem = null;
			}
		}

		return builder.length() == 0 ? "" : builder.substring(0, builder.length() - 1);
	}
	
	public boolean isSynch(String action){
		return true;
	}
	
	public void awaitingResponse() {
		
		String mensagemVet = null;
		
		try {

			// Blocks until a non-blank line arrives; blank lines are skipped. A hang-up ends the wait
			// in the error rule.
			while (mensagemVet == null || mensagemVet.isEmpty()) {
				mensagemVet = in.readLine();
				if (mensagemVet == null) {
					throw new IOException("Conexão encerrada pelo pinpad.");
				}
			}

			mensagemVet = readResponse(mensagemVet);

			// TRATA A MENSAGEM RECEBIDA
			mensagemVet = mensagemVet.replaceAll("\r", "");
			mensagemVet = mensagemVet.replaceAll("\n", "");
			mensagemVet = mensagemVet.replaceAll("\"", "");
			mensagemVet = new String(mensagemVet.getBytes(), "ISO-8859-1");
			app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, onSuccessFunc, new JSONArray().put(mensagemVet)));
		} catch (Exception e) {
			try {
				app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, onErrorFunc, new JSONArray().put(e.getMessage())));
			} catch (Exception ee) {
			}
		}
	}

	
	
	
}
