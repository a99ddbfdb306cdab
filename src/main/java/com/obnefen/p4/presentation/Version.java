/*
 * Exposes the build version, time, host and user, read once at class load from
 * /META-INF/version.properties on the classpath.
 */
package com.obnefen.p4.presentation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Version {
   final private static String version;
   final private static String time;
   final private static String host;
   final private static String user;

   static {
      // Each value stays "Unknown" when the resource is missing or its key is absent, and all of
      // them stay so when loading fails.
      String _version = "Unknown";
      String _time = "Unknown";
      String _host = "Unknown";
      String _user = "Unknown";
      
      InputStream stream = Version.class.getResourceAsStream("/META-INF/version.properties");
      if (stream != null) {
         Properties props = new Properties();
         try {
            props.load(stream);
            _version = props.getProperty("obnefen.p4.build.version",_version);
            _time = props.getProperty("obnefen.p4.build.time",_time);
            _host = props.getProperty("obnefen.p4.build.host",_host);
            _user = props.getProperty("obnefen.p4.build.user",_user);
         } catch (IOException e) {
         }
      }
      
      // Assigned once after the block, because each final static field has to be set exactly once
      // on every path.
      version = _version;
      time = _time;
      host = _host;
      user = _user;
   }

   public static String getVersion() {
      return version;
   }
   
   public static String getTime() {
      return time;
   }

   public static String getHost() {
      return host;
   }

   public static String getUser() {
      return user;
   }
}
