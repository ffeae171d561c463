package com.fenmetia.taphao;

import android.content.Context;

import org.jsoup.nodes.Document;

public class WebHelper {
    /** The book body as a whole HTML page that fits the WebView's width. */
    public static String docToBetterHTML(Document doc, Context context) {
        // The viewport makes the page use the device width, and images shrink to fit it.
        doc.head().append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{padding:8px} img{max-width:100%;height:auto}</style>");
        return doc.outerHtml();
    }
}
