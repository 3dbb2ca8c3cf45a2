package t3.utils.connman.mongodb;

import java.util.Iterator;

public class UriOptionsExtractor {
	private final String optionsPart;
	/**
	 * Given a mongo URI connection string, extract the options.
	 * @param uri
	 */
	public UriOptionsExtractor(String uri) {
		// Everything after the first '?' is the options; a URI without '?' has none.
		int idx = uri.indexOf("?");
		if (idx >= 0) {
			optionsPart = uri.substring(idx + 1);
		} else {
			optionsPart = "";
		}
	}
	
	/**
	 * Options split on '&' or ';', while "&amp;" becomes a literal '&'. E.g. "?a=1&amp;b=2;c=3"
	 * yields "a=1&b=2" and "c=3".
	 */
	public Iterable<String> getOptions() {
		return new Iterable<String>() {
			@Override
			public Iterator<String> iterator() {
				return new Iterator<String>() {
					int position = 0;
					
					@Override
					public boolean hasNext() {
						// A trailing separator adds no empty option, but two separators in a row
						// yield an empty string.
						return position < optionsPart.length();
					}
					
					@Override
					public String next() {
						// parse out the next option term
						StringBuilder sb = new StringBuilder();
						while (position < optionsPart.length()) {
							if (optionsPart.substring(position).startsWith("&amp;")) {
								sb.append('&');
								position += "&amp;".length();
							} else if (optionsPart.charAt(position) == '&' || optionsPart.charAt(position) == ';') {
								++position;
								return sb.toString();
							} else {
								sb.append(optionsPart.charAt(position));
								++position;
							}
						}
						return sb.toString();
					}
					
					@Override
					public void remove() {
						// do nothing
					}
				};
			}
		};
	}
}
