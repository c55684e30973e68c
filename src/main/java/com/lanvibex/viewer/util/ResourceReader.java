/*
 * Loads a raw resource as text, one line at a time. readLine drops line endings, so each line gets
 * a '\n' appended: CRLF text comes out with LF endings, and any non-empty result ends in a
 * newline. Read failures and unknown IDs become unchecked exceptions that carry the resource ID.
 */
package com.lanvibex.viewer.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceReader {
   public static String readTextResource(Context context, int resourceId) {
      StringBuilder builder = new StringBuilder();

      InputStream stream;
      String text;
      try {
         // An unknown ID throws Resources.NotFoundException, which is caught below.
         stream = context.getResources().openRawResource(resourceId);
         InputStreamReader streamReader = new InputStreamReader(stream);
         BufferedReader bufferedReader = new BufferedReader(streamReader);

         while(true) {
            if ((text = bufferedReader.readLine()) == null) {
               break;
            }

            builder.append(text);
            // Restoring the newline keeps source lines separate, so line comments and directives
            // in shader text do not swallow the lines after them.
            builder.append('\n');
         }
      } catch (IOException e) {
         throw new RuntimeException("Could not open resource: " + resourceId, e);
      } catch (Resources.NotFoundException e) {
         throw new RuntimeException("Resource not found: " + resourceId, e);
      }

      // An empty resource gives an empty string.
      return builder.toString();
   }
}
