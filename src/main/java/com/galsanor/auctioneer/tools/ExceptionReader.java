package com.galsanor.auctioneer.tools;

import com.google.gson.JsonParseException;

import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Turns an exception into a user-facing Russian message.
 */
public class ExceptionReader {
	
	public String getEceptionMessage(Exception e, String note){
		
		String message;
		
		// Uses exact class comparison, so subclasses of the listed types fall through to the
		// generic message; JSON errors, which the parser throws as subclasses, are the exception.
		if (e.getClass() == ServerDefinedException.class) {
			// The note is appended only for server, certificate and authorization errors.
			message = e.getMessage().toString()+note;
		} else if (e.getClass() == HttpHostConnectException.class
				|| e.getClass() == SSLException.class
				|| e.getClass() == UnknownHostException.class) {
			message = "Не удалось установить соединение с сервером...";
		}else if(e instanceof JsonParseException){
			message = "Произошла ошибка во время чтения ответа сервера...";
		}else if(e.getClass() == CertException.class){
			message = "Ошибка сертификата: "+e.getMessage().toString()+note;
		}else if(e.getClass() == UnauthorizedException.class){
			message = e.getMessage().toString()+note;
		}else{
			message = "Произошла ошибка";
		}
		
		return  message;
		
	}

}
