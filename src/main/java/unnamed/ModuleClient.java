/*
 * Static client for a web app that keeps an account's tabs and their modules. There are two
 * request styles. HttpRequest objects run the listing, search, module-opening and account calls,
 * parsing the response in a callback or in an overridden processStream. Direct HttpConnection
 * POSTs run tab and module create and delete; each sends one escaped XML element and parses the
 * response with TabParser into a Tab array. loadIcons fills module thumbnails from ImageCache or
 * the server and reports each module to a LoadListener.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
*  static protocol client to interpret the webapp
*/
public final class ModuleClient {
	/**
	 * Lists all the tabs for this account
	 */
	public static Tab[] listTabs(String baseUrl, String user,
			String password) throws RequestException, IOException, ProtocolException, NoSourceException, NetworkException {
		
		// Declared final so the anonymous callback can fill it; its tabs Vector is read only after
		// the request has been started and checked.
		final TabParser tabParser = new TabParser();
		String url = baseUrl + "/modules/";
		HttpRequest hreq = new HttpRequest(url, user, password);
		hreq.setCallback(new RequestCallback() {
		      public void handle(HttpRequest request) throws Exception {
		        InputStream inputStream = request.inputStream;
		        SourceParser sourceParser = ParserFactory.getInstance()
			          .createParser();
		        sourceParser.parse(new Source(inputStream), tabParser);
		      }
		    });
		    // The request is started, then checked, and only then is the parsed tab list copied
		    // out; reading tabParser.tabs earlier would miss the callback's results.
		    hreq.start();
		    hreq.checkError();
		    Vector v = tabParser.tabs;
		    // Copies the Vector into a typed array in the parser's order; an empty Vector gives a
		    // zero-length array.
		    Tab tabs[] = new Tab[v.size()];
		    for (int i = 0; i < tabs.length; i++)
		      tabs[i] = (Tab) v.elementAt(i);
		    return tabs;
	}

	public static HttpRequest openUrl(Module module, String src, String key
			, String userName, String password, final Session session
			)
		throws IOException, ProtocolException, NoSourceException, RequestException {
		String url = module.getUrl();
		// Both query parameters are added together when either src or key is non-null, each
		// URL-encoded as UTF-8; with both null the module URL is used unchanged.
		if (src != null || key != null) {
			url += "?src=" + UrlEncoder.encode(src, "UTF-8") + "&" 
			+ "key=" + UrlEncoder.encode(key, "UTF-8");
		}
		// The session is the parse handler for the response body, so parsed content reaches the
		// caller through it rather than through a return value.
		return openWithCallback(url, userName, password, session);
		
	}

	private static HttpRequest openWithCallback(
			String url,
			String userName,
			String password,
			final Session handler) throws IOException, AppError, ProtocolException, NoSourceException, RequestException {
		// Parsing happens in the overridden processStream method rather than through a callback;
		// the request is started and returned without an error check.
		HttpRequest hreq = new HttpRequest(url, userName, password) {
	      public void processStream(InputStream inputStream) throws Exception {
	        SourceParser sourceParser = ParserFactory.getInstance()
	          .createParser();
	        sourceParser.parse(new Source(inputStream), handler);
	      }
	    };
	    hreq.start();
		return hreq;
		
	}

	/**
	 * A null user name sends no Authorization header. Otherwise "user:password" is encoded as
	 * UTF-8 bytes and then Base64, so user "bob" with password "pw" encodes "bob:pw"; a null
	 * password is concatenated as the text "null".
	 */
	public static void setAuthHeader(String userName, String password, HttpConnection c) throws IOException {
		if (userName == null) {
			return;
		}
		String authkey = "BASIC " + Base64.encode((userName + ":" + password).getBytes("UTF-8"));
		c.setRequestProperty("Authorization", authkey);
		
	}

	/**
	 * Returns null for a null URL or when no data stream is opened. An OutOfMemoryError while
	 * decoding becomes an IOException, and the finally block closes the stream and connection on
	 * every path, including early returns.
	 */
	private static Image fetchImage(String iurl) throws IOException  {
		System.out.println("Image: " + iurl);
		if (iurl == null) {
			return null;
		}
		HttpConnection hcon = null;
		DataInputStream dis = null;
		try {
			hcon = (HttpConnection) Connector.open(iurl);
			hcon.setRequestMethod(HttpConnection.GET);
			System.out.println("Prepped conn: " + iurl);
			dis = hcon.openDataInputStream();
			System.out.println("Openned conn: " + iurl);
			if (dis == null) {
				System.out.println("No image returned: " + iurl);
				return null;
			} 
			Image img = Image.createImage(dis);
			System.out.println("Loaded image: " + iurl);
			return img;
		} catch (OutOfMemoryError e) {
			throw new IOException("Insufficent resources to load original image");
		} finally {
			if (dis != null) {
				dis.close();
			}
			if (hcon != null) {
				hcon.close();
			}
		}
	}

	/**
	 * Deletes the tab
	 */
	public static Tab[] deleteTab(String baseUrl, String user,
			String password, Tab tab) throws IOException, ProtocolException, NoSourceException {
		// Posts a delete command for the named tab and returns the tab list parsed from the
		// response, so the caller can replace its whole list in one step.
		HttpConnection hcon = null;
		InputStream inStream = null;
		OutputStream out = null;
		try {
			hcon = (HttpConnection ) 
				Connector.open(baseUrl + "/modules/");
			hcon.setRequestMethod(HttpConnection.POST);
			setAuthHeader(user, password, hcon);
			out = hcon.openOutputStream();
		    // The body is a single self-closing XML element. The name is escaped so that a quote
		    // or angle bracket in it cannot end the attribute early.
		    out.write(("<tab " +
		    		"method='DELETE' " +
		    		"name='" + escapeXml(tab.name) + "'/>").getBytes("UTF-8"));
		    // Closing the output stream ends the request body before the response is opened; the
		    // finally block may close it a second time.
		    out.close();
			inStream = hcon.openInputStream();
			SourceParser parser = ParserFactory.getInstance().createParser();
			TabParser tabParser = new TabParser();
			parser.parse(new Source(inStream), tabParser);
			Vector v = tabParser.tabs;
			Tab[] aTabs =new  Tab[v.size()];
			for (int i = 0; i < aTabs.length; i++) {
				aTabs[i] = (Tab) v.elementAt(i);
			}
			return aTabs; 
			
		} finally {
			if (inStream != null) {
				inStream.close();
			}
			if (out != null) {
				out.close();
			}
			if (hcon != null) {
				hcon.close();
			}
		}
	}

	/**
	 * Deletes the module
	 */
	public static Tab[] deleteModule(String baseUrl, String user ,
			String password, Tab tab, Module module) throws IOException, ProtocolException, NoSourceException {
		HttpConnection hcon = null;
		InputStream inStream = null;
		OutputStream out = null;
		try {
			// Module commands go to the tab's own URL, with the tab name URL-encoded as a path
			// segment under /modules/.
			hcon = (HttpConnection ) 
				Connector.open(baseUrl + "/modules/" + UrlEncoder.encode(tab.name, "UTF-8"));
			hcon.setRequestMethod(HttpConnection.POST);
			setAuthHeader(user, password, hcon);
			out = hcon.openOutputStream();
		    // The module is identified by its path. The response is still parsed as a tab list,
		    // like the other commands.
		    out.write(("<module " +
		    		"method='DELETE' " +
		    		"name='" + escapeXml(module.path) + "'/>").getBytes("UTF-8"));
		    out.close();
			inStream = hcon.openInputStream();
			SourceParser parser = ParserFactory.getInstance().createParser();
			TabParser tabParser = new TabParser();
			parser.parse(new Source(inStream), tabParser);
			Vector v = tabParser.tabs;
			Tab[] aTabs =new  Tab[v.size()];
			for (int i = 0; i < aTabs.length; i++) {
				aTabs[i] = (Tab) v.elementAt(i);
			}
			return aTabs; 
		} finally {
			if (inStream != null) {
				inStream.close();
			}
			if (out != null) {
				out.close();
			}
			if (hcon != null) {
				hcon.close();
			}
		}
	}

	public static HttpRequest createAccountRequest(String base, String userName, String password,
			String email) {
		// A create passes no current credentials and is not anonymous, so it posts user, password
		// and email to /account without authentication and with headers disabled.
		return buildAccountRequest(base, userName, password, email, false, null, null);
		
	}

	public static HttpRequest updateAccountRequest(String base, String user, String password, String email, String currentUser, String currentPassword) {
		// A non-null currentUser switches the target to /updateaccount and makes those credentials
		// authenticate the request.
		return buildAccountRequest(base, user, password, email, false, currentUser, currentPassword);
	}
	
	public static HttpRequest getAccountRequest(String base) {
		// Anonymous mode sends an account PUT with no attributes and takes the new credentials
		// from the server's reply.
		return buildAccountRequest(base, null, null, null, true, null, null);
	}

	private static HttpRequest buildAccountRequest(String base
			, String user, String password
			, String email, final boolean anonymous
			, String currentUser, String currentPassword) {
		// An anonymous login ignores any current credentials, so it always posts to /account and
		// never to /updateaccount.
		if (anonymous) {
			currentUser = currentPassword = null;
		}
		String baseUrl =  base + "/account" ;
		if (currentUser != null) {
			baseUrl =  base + "/updateaccount" ;
		}
		String method = HttpConnection.POST;
		// Starts from the given credentials so that userData keeps them in the same slots once
		// a login has filled them in.
		final String[] result = {user, password};
		byte buf[] = null;
		String cmd = null;
		if (anonymous) {
			cmd = "<account method='PUT'/>";				
		} else {
			cmd = "<account " +
		    		"method='PUT' " +
		    		"user='" + escapeXml(user) + "' "+
		    		"password='" + escapeXml(password) + "' " +
		    		"email='" + escapeXml(email) + "'/>";
		}
		try {
			buf = cmd.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			//cannot happen
		}
		// Credentials are sent only for an update, where the current user and password authenticate
		// the request; create and anonymous login send none.
		HttpRequest request = new HttpRequest(baseUrl, (currentUser != null ? currentUser: null), (currentUser != null ? currentPassword: null), buf, method);
		// Headers are turned off for every request without a current user, which covers both account
		// creation and anonymous login.
		if (currentUser == null) {
			request.headersEnabled = false;
		}

		// The callback acts only in anonymous mode. It parses the reply into a LoginSession and
		// stores {user, password} in req.userData; create and update leave userData untouched.
		RequestCallback callback= new RequestCallback() {
			public void handle(HttpRequest req) throws Exception {
				InputStream inStream = req.inputStream;
				if (anonymous) {
					SourceParser parser = ParserFactory.getInstance().createParser();
					LoginSession session = new LoginSession();
					parser.parse(new Source(inStream), session);
					result[0] = session.user;
					result[1] = session.password;
					req.userData = result;
				}
			}
		};
		// The request is returned unstarted, so the caller must start it and then read userData.
		request.setCallback(callback);
		return request;
	}

	public static Tab[] createTab(String baseUrl, String user, String password, String tabName) throws IOException, ProtocolException, NoSourceException {
		HttpConnection hcon = null;
		InputStream inStream = null;
		OutputStream out = null;
		try {
			// Creates a tab by name and returns the resulting tab list from the response.
			hcon = (HttpConnection ) 
				Connector.open(baseUrl + "/modules/");
			hcon.setRequestMethod(HttpConnection.POST);
			setAuthHeader(user, password, hcon);
			out = hcon.openOutputStream();
		    out.write(("<tab " +
		    		"method='PUT' " +
		    		"name='" + escapeXml(tabName) + "'/>").getBytes("UTF-8"));
		    out.close();
			inStream = hcon.openInputStream();
			SourceParser parser = ParserFactory.getInstance().createParser();
			TabParser tabParser = new TabParser();
			parser.parse(new Source(inStream), tabParser);
			Vector v = tabParser.tabs;
			Tab[] aTabs = new Tab[v.size()];
			for (int i = 0; i < aTabs.length; i++) {
				aTabs[i] = (Tab) v.elementAt(i);
			}
			return aTabs; 
			
		} finally {
			if (inStream != null) {
				inStream.close();
			}
			if (out != null) {
				out.close();
			}
			if (hcon != null) {
				hcon.close();
			}
		}
	}

	public static Tab[] createModule(String baseUrl, String userName, String password,
			String tabName, String uuid) throws IOException, NoSourceException, ProtocolException {
		HttpConnection hcon = null;
		InputStream inStream = null;
		OutputStream out = null;
		try {
			hcon = (HttpConnection ) 
				Connector.open(baseUrl + "/modules/" + UrlEncoder.encode(tabName, "UTF-8"));
			hcon.setRequestMethod(HttpConnection.POST);
			setAuthHeader(userName, password, hcon);
			out = hcon.openOutputStream();
		    out.write(("<module " +
		    		"method='PUT' " +
		    		"name='" + escapeXml(uuid) + "'/>").getBytes("UTF-8"));
		    out.close();
			inStream = hcon.openInputStream();
			SourceParser parser = ParserFactory.getInstance().createParser();
			TabParser tabParser = new TabParser();
			parser.parse(new Source(inStream), tabParser);
			Vector v = tabParser.tabs;
			Tab[] aTabs = new Tab[v.size()];
			for (int i = 0; i < aTabs.length; i++) {
				aTabs[i] = (Tab) v.elementAt(i);
			}
			return aTabs; 
		} finally {
			if (inStream != null) {
				inStream.close();
			}
			if (out != null) {
				out.close();
			}
			if (hcon != null) {
				hcon.close();
			}
		}
	}
	
	/**
	 * onDone is called exactly once, including when tabs is null. Each module is handled on its
	 * own: a failure is reported through onError and the loop goes on to the next module.
	 */
	public static void loadIcons(Tab[] tabs, String baseUrl, String user, String password, LoadListener loadListener) {
		if (tabs == null) {
			if (loadListener != null)
				loadListener.onDone();
			return;
		}
		for (int i = 0 ; i < tabs.length; i++) {
			Tab tab = tabs[i];
			Module[] modules = tab.modules;
			for (int j = 0; j < modules.length ; j++) {
				String mpath = modules[j].path;
				Image img = null;
				boolean fromCache = false;
				try {
					try {
						// Cached icons older than seven days (604800 seconds) are discarded before
						// lookup, so stale icons are fetched again.
						ImageCache.deleteOlderThan(mpath, 604800); //7 days
						img = ImageCache.loadImage(mpath, mpath);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				
					// Remembers whether the image came from the cache so it is not written back to
					// it below.
					fromCache = img != null;
					//If not from cache get from the server
					if (img == null) {
						// For a module path "m1" the icon is fetched from baseUrl + "/m1/icon".
						String url = baseUrl + "/" + mpath + "/" + "icon";
						img = fetchImage(url);
					}
					//loads it
					modules[j].setThumbnail(img);
					if (loadListener != null) {
						loadListener.onItem(modules[j]);
					}
				} catch (Exception e) {
					if (loadListener != null) {
						loadListener.onError(modules[j], e);
					}
				}
				
				//caches it if necessary
				try {
					// Saving happens outside the reporting try, so an icon fetched from the server
					// is cached even if the listener threw. Save errors are only printed and never
					// reach the listener.
					if (img != null && !fromCache) {
						ImageCache.saveImage(mpath, mpath, img);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		if (loadListener != null)
			loadListener.onDone();
	}
	
	
	/**
	 * Replaces the five XML special characters with entities, so "a<b&'c" becomes
	 * "a&lt;b&amp;&apos;c". Requires a non-null string because length() is called first. The 1.2
	 * factor only sizes the initial buffer, which grows as needed.
	 */
	private static String escapeXml(String unescaped) {
		StringBuffer buf = new StringBuffer((int)(unescaped.length() * 1.2));  //allocate a bit more
		char[] chars = unescaped.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '<') {
				buf.append("&lt;");
			} else if (chars[i] == '>') {
				buf.append("&gt;");
			} else if (chars[i] == '&') {
				buf.append("&amp;");
			} else  if (chars[i] == '\'') {
				buf.append("&apos;");
			} else  if (chars[i] == '"') {
				buf.append("&quot;");
			} else {
				buf.append(chars[i]);
			}
		}
		return buf.toString();
	}

	
	public static Module[] searchModules(String baseUrl, String user, String password, String searchName, String searchType, Tab tab) throws UnsupportedEncodingException, IOException, ProtocolException, NoSourceException, RequestException, NetworkException {
			final TabParser tabParser = new TabParser();
			// The search type is lower-cased and becomes the query parameter name.
			String url = baseUrl + "/search?tab=" + UrlEncoder.encode(tab.name, "UTF-8") + "&" + searchType.toLowerCase() + "=" + UrlEncoder.encode(searchName, "UTF-8");
			HttpRequest hreq = new HttpRequest(url, user, password);
			
			hreq.setCallback(new RequestCallback() {
			      public void handle(HttpRequest request) throws Exception {
			        InputStream inputStream = request.inputStream;
			        SourceParser sourceParser = ParserFactory.getInstance()
				          .createParser();
			        sourceParser.parse(new Source(inputStream), tabParser);
			      }
			});

			hreq.start();
			hreq.checkError();
			// Takes the parser's modules rather than its tabs. A null or empty Vector gives a
			// zero-length array, and copyInto keeps the parser's order.
			Vector result = tabParser.modules;
			if (result != null && result.size() > 0) {
				Module[] modules = new Module[result.size()];
				result.copyInto(modules);
				return modules;
			} else {
				return new Module[0];
			}
	}
	
	    public static Image fetchResizedImage(String baseUrl,
	                                              String userName,
	                                              String password,
	                                              String src,
	                                              int width,
	                                              int height)
	                                       throws UnsupportedEncodingException, IOException {
	                   // Asks the server for a resized image through the /image endpoint, so width
	                   // 64 and height 48 give "/image?w=64&h=48&src=" followed by the encoded
	                   // source.
	                   return fetchImage(baseUrl +"/image?w=" + width + "&h=" + height + "&src=" + UrlEncoder.encode(src, "UTF-8"));
	               }

}
