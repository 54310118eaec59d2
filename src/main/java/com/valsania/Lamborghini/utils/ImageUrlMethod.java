package com.valsania.Lamborghini.utils;

public class ImageUrlMethod {

	/** The file name that ends a URL or a path: "http://host/a/b.jpg" gives "b.jpg". */
	public static String getImageName(String url) {
		// A string with no slash is returned whole, since lastIndexOf gives -1.
		return url.substring(url.lastIndexOf("/")+1);
	}
}
