/*
 * Prints messages formatted through XMessageFormat with US locale: first from a numbered argument
 * array, using choice, currency and the lpad, rpad, repeat and subs functions, then from a map
 * whose entries are referenced by key as {:user} and {:count}.
 */
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.java.dev.ralvatia.xmsg.XMessageFormat;

/**
 * Formats a few patterns through XMessageFormat and prints the results.
 */
public class Example {
	public static void main(String[] args) {
		Object[] numbered = { "Ann", 3, 1234.5 };
		// The count 3 is above the 1< limit, so the last branch is chosen and its nested integer
		// format of the same argument gives "3 files".
		System.out.println(XMessageFormat.format("Hello {0}, you have {1,choice,0#no files|1#one file|1<{1,number,integer} files}.",
			numbered, Locale.US));
		System.out.println(XMessageFormat.format("Total: {2,number,currency}", numbered, Locale.US));
		System.out.println(XMessageFormat.format("[{lpad,{0},8,.}] [{rpad,{0},8}] {repeat,=,5}", numbered, Locale.US));
		System.out.println(XMessageFormat.format("{subs,{0}/n/N/g}", numbered, Locale.US));
		
		Map<String,Object> keyed = new HashMap<String,Object>();
		keyed.put("user", "Bob");
		keyed.put("count", 42);
		System.out.println(XMessageFormat.format("{:user} sent {:count,number,integer} messages", keyed, Locale.US));
	}
}
