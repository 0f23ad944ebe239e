// STAND-IN for the licence server (see the class comment and the README).
package com.synenex.easyfit.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the licence server, which cannot be had here. It takes the form the app POSTs to
 * license.php and refuses every ticket: a request with all fields and a matching checksum gets
 * status 403 (expired), anything else 400 (incorrect message). It never grants a licence.
 * Run it with: java com.synenex.easyfit.stubs.LicenceServerStub [port]
 */
public final class LicenceServerStub
{
	private static final String[] fields = { "COUPONG", "USER", "PASSWORD", "IMEIHASH", "CHECKSUM", "GENDER" };

	/** Starts the server on this machine; port 0 picks a free one. */
	public static HttpServer start( int port ) throws Exception
	{
		HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/license.php", LicenceServerStub::answer );
		server.start();
		return server;
	}

	/** The address the app's easyfit.licenseUrl setting takes. */
	public static String url( HttpServer server )
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/license.php";
	}

	private static void answer( HttpExchange exchange ) throws java.io.IOException
	{
		Map<String, String> form = parse( read( exchange.getRequestBody() ) );
		boolean complete = "POST".equals( exchange.getRequestMethod() );
		for ( String field : fields )
			complete &= form.containsKey( field );
		String body;
		if ( complete && form.get( "CHECKSUM" ).equals( md5( form.get( "COUPONG" ) + "&" + form.get( "USER" ) + "&"
				+ form.get( "PASSWORD" ) + "&" + form.get( "IMEIHASH" ) + "&" + md5( "12345" ) ) ) )
			body = "{\"status\":\"403\",\"status_msg\":\"Ticket " + form.get( "COUPONG" ) + " is not valid\"}";
		else
			body = "{\"status\":\"400\",\"status_msg\":\"Incomplete request\"}";
		byte[] bytes = body.getBytes( StandardCharsets.ISO_8859_1 );
		exchange.getResponseHeaders().set( "Content-Type", "application/json" );
		exchange.sendResponseHeaders( 200, bytes.length );
		try ( OutputStream out = exchange.getResponseBody() )
		{
			out.write( bytes );
		}
	}

	private static String read( InputStream in ) throws java.io.IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		in.transferTo( buffer );
		return buffer.toString( StandardCharsets.ISO_8859_1 );
	}

	private static Map<String, String> parse( String body )
	{
		Map<String, String> form = new HashMap<String, String>();
		for ( String pair : body.split( "&" ) )
		{
			int equals = pair.indexOf( '=' );
			if ( equals > 0 )
				form.put( URLDecoder.decode( pair.substring( 0, equals ), StandardCharsets.ISO_8859_1 ),
						URLDecoder.decode( pair.substring( equals + 1 ), StandardCharsets.ISO_8859_1 ) );
		}
		return form;
	}

	private static String md5( String text )
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for ( byte b : MessageDigest.getInstance( "MD5" ).digest( text.getBytes() ) )
				hex.append( String.format( "%02x", b & 0xff ) );
			return hex.toString();
		}
		catch ( Exception e )
		{
			throw new IllegalStateException( e );
		}
	}

	public static void main( String[] args ) throws Exception
	{
		HttpServer server = start( args.length > 0 ? Integer.parseInt( args[ 0 ] ) : 0 );
		System.out.println( "Licence server stand-in at " + url( server ) );
	}
}
