/*
 * Prints column-aligned tables through a console command interpreter and works out which app a
 * command targets. The printLine overloads write a header row, using either per-column or uniform
 * spacing. The printWithPadding overloads write a value row, padding each value by its header's
 * length minus its own length plus that same spacing, so values start under headers printed with
 * the same spacing. Either kind of row may begin with a time column.
 */
package com.alipay.cloudengine.kernel.console.command.utils;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.osgi.framework.console.CommandInterpreter;

public class ConsoleUtils {
    public static Calendar cld             = Calendar.getInstance();

    /**
     * SimpleDateFormat is not thread-safe, so each use of it here sits inside a static
     * synchronized method.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    
    public static synchronized String currentTime() {
        return sdf.format(new Date());
    }

    public static void printLine(CommandInterpreter intp, int[] spacing,
                                 String... header) {
        printLine(false, intp, spacing, header);
    }

    /**
     * spacing needs an entry for every header but the last. Example: headers Name and State with
     * spacing {6} print Name, six spaces, then State.
     */
    public static void printLine(boolean printTime, CommandInterpreter intp,
                                 int[] spacing, String... header) {
        if (printTime) {
            intp.print("Time");
            printPadding(intp, 0, 10);
        }

        for (int i = 0; i < header.length; i++) {
            intp.print(header[i]);

            if (i != header.length - 1) {
                printPadding(intp, 0, spacing[i]);
            }
        }

        intp.println();
    }

    public static void printWithPadding(CommandInterpreter intp, int[] spacing,
                                        String[] headers, String[] values) {
        printWithPadding(false, intp, spacing, headers, values);
    }

    /**
     * Example: header Name (4), spacing 6 and value ab (2) give 2 + 6 = 8 spaces, so the next
     * value starts at column 10, as its header did. Columns past the end of the spacing array get
     * a spacing of 0, and headers needs an entry for every value but the last.
     */
    public static synchronized void printWithPadding(boolean printTime, CommandInterpreter intp,
                                        int[] spacing, String[] headers,
                                        String[] values) {
        if (printTime) {
            String timeText = sdf.format(new Date());
            intp.print(timeText);
            // HH:mm:ss is 8 characters, so padding is -4 and 6 spaces follow, ending at column 14
            // just as Time plus 10 spaces does.
            int padding = "Time".length() - timeText.length();
            printPadding(intp, padding, 10);
        }

        for (int i = 0; i < values.length; i++) {
            intp.print(values[i]);

            if (i < values.length - 1) {
                // A value longer than its header plus spacing makes the sum negative. For example,
                // header 4, value 12 and spacing 6 give |-8 + 6| = 2 spaces, so the row is shifted
                // but its columns stay separated.
                int padding = headers[i].length() - values[i].length();
                int sp;

                if (i >= spacing.length) {
                    sp = 0;
                } else {
                    sp = spacing[i];
                }

                printPadding(intp, padding, sp);
            }
        }

        intp.println();
    }

    public static void printLine(CommandInterpreter intp, int spacing,
                                 String... header) {
        printLine(false, intp, spacing, header);
    }

    public static void printLine(boolean printTime, CommandInterpreter intp, int spacing,
                                 String... header) {
        if (printTime) {
            intp.print("Time");
            printPadding(intp, 0, 10);
        }

        for (int i = 0; i < header.length; i++) {
            intp.print(header[i]);

            if (i != header.length - 1) {
                printPadding(intp, 0, spacing);
            }
        }

        intp.println();
    }

    public static void printWithPadding(CommandInterpreter intp, int spacing,
                                        String[] headers, String[] values) {
        printWithPadding(false, intp, spacing, headers, values);
    }

    public static synchronized void printWithPadding(boolean printTime, CommandInterpreter intp, int spacing,
                                        String[] headers, String[] values) {
        if (printTime) {
            String timeText = sdf.format(new Date());
            intp.print(timeText);
            int padding = "Time".length() - timeText.length();
            printPadding(intp, padding, 10);
        }

        for (int i = 0; i < values.length; i++) {
            intp.print(values[i]);

            if (i < values.length - 1) {
                int padding = headers[i].length() - values[i].length();
                printPadding(intp, padding, spacing);
            }
        }

        intp.println();
    }
    
    public static void printPadding(CommandInterpreter intp, int padding, int spacing) {
        // A zero width becomes 4, so adjacent columns always get at least one space between them.
        int width = Math.abs(padding + spacing);
        if (width == 0)
            width = 4;
        for (int j = 0; j < width; j++)
            intp.print(" ");
    }
    
    /**
     * Uses the selected app if there is one, else consumes the next argument. A name containing *
     * or a missing name prints a message and returns null, so callers must handle null.
     */
    public static String selectApp(CECommandInterpreter ceintp) {
        String appName = null;
        if(isAppSelected(ceintp)) {
        	appName = ceintp.getApp();
        } else {
        	appName = ceintp.nextArgument();
        	if(null!=appName && appName.indexOf("*")!=-1) {
        		ceintp.println("指定app的完整名称，不支持通配符.");
        		return null;
        	}
        }
        if(null==appName) ceintp.println("请指定app");
        return appName;
    }
    
    public static boolean isAppSelected(CECommandInterpreter ceintp) {
    	// The app value ce means no app is selected; any other value, null included, counts as
    	// selected.
    	return !"ce".equals(ceintp.getApp());
    }
    
    
}
