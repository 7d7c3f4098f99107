/*
 * Downloads a fixed HTTP(S) resource fully into memory and reports success. The body is read into
 * an array sized from the Content-Length header, so the run stops early when no length is sent and
 * stops afterward when fewer bytes arrive than promised. Errors are printed rather than thrown.
 */
package snippet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;

public class Download {
	public static void main(String []args)
	{
		String serverUrl="https://www.vendor.example/updates/update.xml";

		System.out.println("serverUrl "+serverUrl);

		// Only URLs with an http or https scheme are fetched; any other value does nothing.
		if(serverUrl.startsWith("http:/") || serverUrl.startsWith("https:/")){

			System.out.println("Loading xml from server location");

			ObjectInputStream inputFromApplet = null;        

			URLConnection uc = null;
			byte[]   data = null;
			try
			{
				URL u = new URL(serverUrl);
				uc = u.openConnection();
				String contentType = uc.getContentType();
				int contentLength = uc.getContentLength();
				System.out.println(contentType);
				// getContentLength returns -1 when the header is absent, and the buffer cannot be
				// sized without it.
				if (contentLength == -1)
				{	throw new IOException("The length of the file is unknown.");	}
				InputStream raw = uc.getInputStream();
				InputStream in = new BufferedInputStream(raw);
				data = new byte[contentLength];
				int bytesRead = 0;

				int offset = 0;
				// read may return fewer bytes than requested, such as 1000 bytes arriving as 600
				// then 400, so offset advances until the array is full or the stream ends with -1.
				while (offset < contentLength)
				{
					bytesRead = in.read(data, offset, data.length - offset);
					if (bytesRead == -1)
					{	break;	}
					offset += bytesRead;
				}
				in.close();

				// A mismatch here means the stream ended before the promised length arrived.
				if (offset != contentLength)
				{   throw new IOException("Only read " + offset +	" bytes; Expected " + contentLength + " bytes");   }

				System.out.println("Downloaded");

			}
			catch(Exception e){	 e.printStackTrace();}
			finally{ 
				try {
					inputFromApplet.close();
					inputFromApplet=null;
					data=null;        
					uc=null; 
				} catch (Exception e2) {}				
			}					
		}

	}

}
