/*
 * Routes WebView resource requests through the app's Service. shouldInterceptRequest returns null
 * to let the WebView fetch a URL itself; otherwise it returns a response built from Service data,
 * bundled assets or a one-space placeholder. The checks run in a fixed order: no Service, a file
 * URL, an OAUTH query, another domain, a _CMD command, a non-RD3 query, then special script and
 * style files, then general Service data. shouldOverrideUrlLoading hands navigation to other
 * domains to an external activity.
 */
package com.BravaTec;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.HashMap;

class BaseWebViewClient extends WebViewClient 
{
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) 
	{
		// Any exception in the steps below, including a malformed URL, ends with a null result, so
		// the WebView loads the request itself.
		WebResourceResponse cResp=null;
		try
		{
			URI u=new URI(url);
			if(Glb.debug)
			{
				String surl=url;
				// Only the logged copy is cut to 1000 characters plus "..."; the url used below is
				// unchanged.
				if(surl.length()>1000)
					surl=surl.substring(0,1000)+"...";
				Glb.DLog("[BaseWebViewClient::shouldInterceptRequest] Requested URL = "+surl);
			}
			
			// return content to the WebView from the Service
			Service svc=Glb.getViewController().mainSvc;
			if(svc==null)
				return null;

			// only process same domain URIs
			if(u.getPath()==null)
				return null;
			if(u.getScheme().compareToIgnoreCase("file")==0)
				return null;
			String qry=u.getQuery();
			
			// detect OAUTH request
      String oauthPrefix="WCI=OAUTH";
      if(qry!=null&&qry.startsWith(oauthPrefix))
      {
			  Glb.DLog("[BaseWebViewClient::shouldInterceptRequest] OAUTH REQUEST DETECTED -> Redirect command");
        HashMap<String,String>params=new HashMap<String,String>();
        params.put("CMD","OAUTH");
        params.put("URL",url.substring(0,url.indexOf("?")));
        // This skips the 9-character prefix plus the one separator after it: for the query
        // "WCI=OAUTH&code=x", "code=x" is passed on.
        params.put("PARAMS",qry.substring(10));
        svc.SVCCMD(params);
        // A one-space body answers the request so the WebView gets a response while the Service
        // handles the OAUTH command.
        cResp=new WebResourceResponse("","UTF-8",new ByteArrayInputStream(" ".getBytes("UTF8")));
      }
      else
      {
			  if(!svc.isSameDomain(u.toURL()))
				  return null;
			  
			  // this is a Service command (_CMD)
			  if(qry!=null)
			  {
				  // Requiring length()>4 guarantees that the five characters read by substring
				  // exist.
				  if(qry.length()>4&&qry.substring(0,5).compareTo("_CMD=")==0)
				  {
					  cResp=svc.handleCommand(u.toURL());
					  return cResp;
				  }
	  
				  // only RD3 file requests are processed further
				  String prefix="WCI=RD3&WCE=GZ&FN=";
				  // When a query is present it must start with the RD3 prefix, compared ignoring
				  // case. A URL with no query skips these checks and goes on to the file checks
				  // below.
				  if(qry.length()<prefix.length())
					  return null;
				  String cmp=qry.substring(0,prefix.length());
				  if(cmp.compareToIgnoreCase(prefix)!=0)
					  return null;
			  }
			  
			  // custom3.js -> prepend the database and worker scripts to the data from the Service
			  if(Glb.theApp instanceof AppActivity)
			  {
	        if(url.endsWith("custom3.js"))
	        {
	          // For custom3.js the two bundled scripts come first and the Service's data last,
	          // joined in one stream that replaces the response body.
	          ConcatInputStream is=new ConcatInputStream();
	          cResp=svc.getDataForURL(u.toURL());
	          is.addInputStream(Glb.theApp.getAssets().open("WebDatabase.js"));
	          is.addInputStream(Glb.theApp.getAssets().open("WebWorker.js"));
	          is.addInputStream(cResp.getData());
	          is.lastInputStreamAdded();
	          cResp.setData(is);
	          return cResp;
	        }
	        else 
	        	
	  			  // custom.css -> prepend the font definitions to the data from the Service
	  			  if(url.endsWith("custom.css"))
	  			  {
	  			    ConcatInputStream is=new ConcatInputStream();
	  			    cResp=svc.getDataForURL(u.toURL());
                          is.addInputStream(new ByteArrayInputStream(svc.defineFonts().getBytes()));
	  			    is.addInputStream(cResp.getData());
	  			    is.lastInputStreamAdded();
	  			    cResp.setData(is);
	  			    return cResp;
	  			  }
		    } 
			  else 
				  if(Glb.theApp instanceof WorkerService)
				  {
					  // In a worker service, the WebView's own page URL is answered with the
					  // bundled Worker.html, and the two script names with their bundled assets,
					  // instead of Service data.
					  if(((IDWebView)view).getUrl().equals(url))
					  {
						  cResp=Glb.getWebResourceResponseFromAsset("Worker.html");
						  return cResp;
					  }
					  else 
					    if(url.endsWith("WebDatabase.js"))
					    {
					      cResp=Glb.getWebResourceResponseFromAsset("WebDatabase.js");
					      return cResp;
					    }
					    else 
						    if(url.endsWith("WebWorker.js"))
						    {
						      cResp=Glb.getWebResourceResponseFromAsset("WebWorker.js");
						      return cResp;
						    }
				  }
			  
			  // other content -> return data from the Service
			  cResp=svc.getDataForURL(u.toURL());
			  // A null Service result becomes a one-space body rather than null, so the WebView
			  // does not fetch the URL itself.
			  if(cResp==null)
			  {
  				  Glb.DLog("[BaseWebViewClient::shouldInterceptRequest]   Empty RESPONSE -> Answering with dummy data");
  	        cResp=new WebResourceResponse("","UTF-8",new ByteArrayInputStream(" ".getBytes("UTF8")));
			  }
      }
		}
		catch(Exception e)
		{
			cResp=null;
		}
		return cResp;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) 
	{
		Service svc=Glb.getViewController().mainSvc;
		// Same-domain links return false so the WebView loads them. Any other URL opens through an
		// ACTION_VIEW intent, and returning true stops the WebView from loading it.
		if(svc.isSameDomain(url))
		{
			return false;
		}
		
		Glb.DLog("[BaseWebViewClient::shouldOverrideUrlLoading] Start activity for uri = "+url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		if (!(Glb.theApp instanceof Activity)) // a worker's service starts it in a task of its own
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Glb.theApp.startActivity(intent);
		return true;
	}
}
