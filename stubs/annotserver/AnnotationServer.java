/*
 * Stand-in for the annotation server a page's viewer saves its annotations to and loads them from
 * (the servlet the annotationSave, annotationSaveServlet, annotationSavePost and annotationFile
 * parameters point at), and for the server its document save sends the document to (the
 * imageSave, imageSaveServlet and imageSavePost parameters). The real server is not to be had;
 * this one runs on the JDK's com.sun.net.httpserver and speaks the viewer's side of the exchange
 * (AnnotationDialog's sendAnnotations and saveAnnotations, DocumentPanel2's saveToUrl,
 * ji.util.HttpUpload):
 *
 *   GET  /annotations/<document>   the annotation text stored for the document, "[empty]" when none
 *   POST /annotations/<document>   stores the annotation text for the document. It comes as the
 *                                  request body (servlet stream), as the part "file" of a
 *                                  multipart/form-data body (POST, upload) or as the URL-encoded
 *                                  field "data" (escaped sending, also in a GET's query); gzip data
 *                                  is unpacked. Annotations get server ids: one without an id gets
 *                                  an "id=" line, one whose id the server did not give gets a new
 *                                  one (ids in lower case, as the viewer reads them back), and the
 *                                  reply tells the viewer which ids it replaced:
 *                                  "RESPONSE<N>old=new<N>...<N>status=ok". Otherwise it is "<ok>";
 *                                  data it cannot read is refused with "<dialog>" and the reason.
 *   GET  /documents/<file>         the document: the content its last document save sent, else
 *                                  the file of the document folder (optional), so that a viewer
 *                                  can open a document from this server and save to it.
 *   POST /documents/<file>?type=IMAGE
 *                                  the document save (DocumentPanel's save with saveButtonToServer):
 *                                  the document's bytes, in any of the forms above, are kept as the
 *                                  document's new content; the reply is "<ok>".
 *   POST /documents/<file>?type=ANNOTATION
 *                                  the annotations of that save, taken as POST /annotations/<file>.
 *   POST /burn/<document>          the burn service the annotationBurnURL parameter points at
 *                                  (DocumentPanel's BurnTask through ji.net.FeedbackServletConnection):
 *                                  keeps the request the viewer sends (the XML of the annotations to
 *                                  burn) for the document and answers with one progress line in the
 *                                  form the viewer reads, "percent,state,status", here
 *                                  "100,0,<n> annotations received" (state 0: the work has ended).
 *                                  The burning itself, the server rendering the annotations into the
 *                                  document's image, is not rebuilt: the document stays as it is.
 *   GET  /burn/<document>          the last burn request kept for the document, empty when none.
 *
 * The query of a URL (e.g. the viewer's "type=ANNOTATION") does not take part in the document name.
 * What is stored lives in memory only. Start: java -cp target/viewer.jar annotserver.AnnotationServer
 * [port] [document folder].
 */
package annotserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AnnotationServer
{
	private final HttpServer server;
	private final File documents;
	/** The annotation text per document name. */
	private final Hashtable stored = new Hashtable();
	/** The content a save sent per document name, served in place of the folder's file. */
	private final Hashtable saved = new Hashtable();
	/** The last burn request per document name. */
	private final Hashtable burns = new Hashtable();

	/**
	 * @param port      0 for any free port
	 * @param documents the folder served under /documents/, or null
	 */
	public AnnotationServer(int port, File documents) throws IOException
	{
		this.documents = documents;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/annotations/", this::annotations);
		server.createContext("/documents/", this::document);
		server.createContext("/burn/", this::burn);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** The annotation text stored for a document, or null. */
	public String getAnnotations(String document)
	{
		return (String) stored.get(document);
	}

	/** The last burn request sent for a document, or null. */
	public String getBurnRequest(String document)
	{
		return (String) burns.get(document);
	}

	public void stop()
	{
		server.stop(0);
	}

	private static String name(HttpExchange x, String context)
	{
		return URLDecoder.decode(x.getRequestURI().getRawPath().substring(context.length()), StandardCharsets.UTF_8);
	}

	private void annotations(HttpExchange x) throws IOException
	{
		annotations(x, name(x, "/annotations/"));
	}

	private void annotations(HttpExchange x, String document) throws IOException
	{
		try
		{
			byte[] data = data(x);
			if (data == null)
			{
				String text = getAnnotations(document);
				reply(x, 200, text != null ? text : "[empty]\r\n");
				return;
			}
			if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b)
				data = read(new GZIPInputStream(new ByteArrayInputStream(data)));
			StringBuffer replaced = new StringBuffer();
			synchronized (stored)
			{
				stored.put(document, assignIds(new String(data, StandardCharsets.UTF_8), getAnnotations(document), replaced));
			}
			reply(x, 200, replaced.length() > 0 ? "RESPONSE" + replaced + "<N>status=ok" : "<ok>");
		}
		catch (Exception e)
		{
			// The viewer reads a refusal from the reply's text: "<dialog>" and the server's message.
			reply(x, 200, "<dialog>" + e);
		}
	}

	/**
	 * The data a request sends: the request body (servlet stream), the part "file" of a
	 * multipart/form-data body (POST, upload) or the URL-encoded field "data" (in the body or in a
	 * GET's query); null when it sends none.
	 */
	private static byte[] data(HttpExchange x) throws IOException
	{
		byte[] body = read(x.getRequestBody());
		String query = x.getRequestURI().getRawQuery();
		String type = x.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
			return part(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim(), "file");
		if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
			return field(new String(body, StandardCharsets.ISO_8859_1), "data");
		if (x.getRequestMethod().equals("POST"))
			return body;
		return query != null ? field(query, "data") : null;
	}

	private void burn(HttpExchange x) throws IOException
	{
		String document = name(x, "/burn/");
		if (!x.getRequestMethod().equals("POST"))
		{
			String request = getBurnRequest(document);
			reply(x, 200, request != null ? request : "");
			return;
		}
		String request = new String(read(x.getRequestBody()), StandardCharsets.UTF_8);
		burns.put(document, request);
		reply(x, 200, "100,0," + (request.split("<annotation ", -1).length - 1) + " annotations received\n");
	}

	/**
	 * Gives every annotation section an id the server knows (one of the document's stored text or a
	 * new one) and lists "<N>old=new" for each id it replaced.
	 */
	private static String assignIds(String text, String before, StringBuffer replaced)
	{
		HashSet known = new HashSet();
		if (before != null)
			for (String line : before.split("\r\n"))
				if (line.startsWith("id="))
					known.add(line.substring(3).toLowerCase());
		StringBuffer out = new StringBuffer();
		String section = null;
		boolean hasId = false;
		String[] lines = text.split("\r?\n", -1);
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i];
			if ((line.length() == 0 || line.startsWith("[")) && section != null)
			{
				if (!hasId && carriesId(section))
					out.append("id=").append(newId()).append("\r\n");
				section = null;
			}
			if (line.startsWith("["))
			{
				section = line;
				hasId = false;
			}
			else if (section != null && carriesId(section) && line.startsWith("id="))
			{
				hasId = true;
				if (!known.contains(line.substring(3).toLowerCase()))
				{
					String id = newId();
					replaced.append("<N>").append(line.substring(3)).append('=').append(id);
					line = "id=" + id;
				}
			}
			out.append(line).append(i < lines.length - 1 ? "\r\n" : "");
		}
		if (section != null && !hasId && carriesId(section))
			out.append("\r\nid=").append(newId()).append("\r\n");
		return out.toString();
	}

	/** Sections for drawn annotations; not the set-wide ones. */
	private static boolean carriesId(String section)
	{
		String s = section.toLowerCase();
		return !(s.equals("[empty]") || s.equals("[version]") || s.equals("[document]") || s.equals("[remove]")
				|| s.equals("[custom]"));
	}

	private static String newId()
	{
		return "{" + UUID.randomUUID() + "}";
	}

	private void document(HttpExchange x) throws IOException
	{
		String document = name(x, "/documents/");
		String query = "&" + x.getRequestURI().getRawQuery() + "&";
		if (query.contains("&type=ANNOTATION&"))
		{
			annotations(x, document);
			return;
		}
		byte[] bytes = query.contains("&type=IMAGE&") ? data(x) : null;
		if (bytes != null)
		{
			saved.put(document, bytes);
			reply(x, 200, "<ok>");
			return;
		}
		bytes = (byte[]) saved.get(document);
		File f = documents == null ? null : new File(documents, document);
		if (bytes == null && (f == null || !f.isFile() || !f.getCanonicalPath().startsWith(documents.getCanonicalPath())))
		{
			reply(x, 404, "Not found");
			return;
		}
		if (bytes == null)
			bytes = Files.readAllBytes(f.toPath());
		x.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = x.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/** The content of the named part of a multipart body. */
	private static byte[] part(byte[] body, String boundary, String name)
	{
		String s = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		for (int at = s.indexOf(delimiter); at >= 0;)
		{
			int next = s.indexOf("\r\n" + delimiter, at + delimiter.length());
			int head = s.indexOf("\r\n\r\n", at);
			if (next < 0 || head < 0 || head > next)
				break;
			if (s.substring(at, head).indexOf("name=\"" + name + "\"") >= 0)
				return s.substring(head + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			at = next + 2;
		}
		return null;
	}

	/** The value of a field of URL-encoded form data, as bytes. */
	private static byte[] field(String form, String name)
	{
		for (String pair : form.split("&"))
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
		return null;
	}

	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0;)
			b.write(chunk, 0, n);
		return b.toByteArray();
	}

	private static void reply(HttpExchange x, int code, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		x.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = x.getResponseBody())
		{
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		File documents = args.length > 1 ? new File(args[1]) : null;
		AnnotationServer s = new AnnotationServer(port, documents);
		System.out.println("Annotation server stand-in: http://localhost:" + s.getPort() + "/annotations/<document>, burn service at /burn/<document>"
				+ (documents != null ? ", documents of " + documents + " at http://localhost:" + s.getPort() + "/documents/" : ""));
	}
}
