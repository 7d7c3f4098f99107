/*
 * Looks up the log4j logger for a given class, reloads log4j settings from a properties file on
 * the classpath on every call, then returns that logger.
 */
package log4j;

import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Log4jAdmin {

	Logger logger;

	public Logger getConfiguration(Class classname) {


		logger = Logger.getLogger(classname);
		
		//To get properties file
		URL log4jConfigFile = this.getClass().getClassLoader().getResource("log4j/log4j.properties");

		//Log4j Configuration
		PropertyConfigurator.configure(log4jConfigFile);
		
		return logger;

	}

}
