/*
 * Formats the current time with a day-name, month-name, time, zone and year pattern and parses the
 * string back, printing the original Date, the string and the parsed Date.
 */
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Datetest {
	
	public static void main(String[] args) throws ParseException
	{
		DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
        Date d1 = new Date();
        System.out.println(d1);
        String strDate = df.format(d1);
        System.out.println(strDate);
        // The pattern has no milliseconds, so d can be up to a second earlier than d1 even though
        // both print alike.
        Date d = df.parse(strDate);
        System.out.println(d);
	}

}
