/*
 * Base for console command providers that parse a command line with a jopt-simple parser supplied
 * by a subclass and print that parser's usage text. parserCommand takes the raw line from the CE
 * interpreter, drops the command name and parses the rest. getHelp and printHelp render the
 * parser's help. isMatch compares a name against a pattern case-insensitively, with '*' allowed at
 * the start, the end or in the middle.
 */
package com.alipay.cloudengine.kernel.console.command.provider;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;
import com.alipay.cloudengine.kernel.spi.cmd.CECommandProvider;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.eclipse.osgi.framework.console.CommandInterpreter;

public class AbstractCommandProvider implements CECommandProvider {

    /**
     * Subclasses must assign this before parserCommand, getHelp or printHelp run, since all three
     * dereference it.
     */
    protected OptionParser parser;

    public OptionSet parserCommand(CommandInterpreter intp) {
        // The cast requires the interpreter to be a CECommandInterpreter, which exposes the full
        // raw command line.
        CECommandInterpreter ceIntp = (CECommandInterpreter) intp;
        String cmdline = ceIntp.getCmdline();
        // Splitting on single spaces keeps empty tokens for repeated spaces, e.g. "ls  -c" gives
        // ["ls", "", "-c"], so the parser then receives ["", "-c"].
        String args[] = cmdline.split(" ");
        // 要解析的参数不包含命令名
        args = Arrays.copyOfRange(args, 1, args.length);
        // Stays null when parsing fails, so callers must check the result for null before reading
        // options.
        OptionSet optionSet = null;
        try {
            // If the line held only the command name, args is empty here, and the error message
            // below names the command.
            optionSet = parser.parse(args);
        } catch (Exception e) {
            // 更加友好的提示
            try {
                StringWriter sw = new StringWriter();
                parser.printHelpOn(sw);
                intp.println("命令[ " + (args.length > 0 ? args[0] : cmdline.trim()) + " ]语法错误!");
                intp.println(sw.toString());
            } catch (IOException e1) {
                // ignore
            }
        }
        return optionSet;
    }

    @Override
    public String getHelp() {
        // Failures while writing help are swallowed, so the result may be empty or partial but is
        // never null.
        StringWriter sw = new StringWriter();
        try {
            parser.printHelpOn(sw);
        } catch (IOException e) {
            // ignore
        }
        return sw.toString();
    }

    /**
     * Prints the caller's message, then the parser's full usage text.
     */
    public void printHelp(CommandInterpreter intp, String errorMsg) {
        intp.println(errorMsg);
        intp.println(getHelp());
    }

    /**
     * 
     * @param ptn
     *            如： 订单* 等
     * @param str
     *            服务接口
     * @return 是否匹配
     */
    public boolean isMatch(String ptn, String str) {

        // a null pattern only matches a null string
        if (null == ptn) {
            return str == null;
        }

        // A lone star matches everything, including a null string.
        if ("*".equals(ptn)) {
            return true;
        } else {

            // A non-null pattern never matches a null string.
            if (str == null) {
                return ptn == null;
            }
            // Both sides are lower-cased here, so every branch below compares case-insensitively.
            ptn = ptn.toLowerCase();
            str = str.toLowerCase();
            int startIdx = ptn.indexOf('*');
            if (startIdx >= 0) {
                if (ptn.startsWith("*")) {
                    // Star at both ends is a substring test, e.g. "*order*" matches
                    // "MyOrderService".
                    if (ptn.endsWith("*")) {
                        ptn = ptn.substring(1, ptn.length() - 1);
                        return str.indexOf(ptn) >= 0;
                    } else {
                        // 前缀通配
                        ptn = ptn.substring(1);
                        return str.endsWith(ptn);
                    }
                } else {
                    // Trailing star is a prefix test, e.g. "order*" matches "OrderService".
                    if (ptn.endsWith("*")) {
                        ptn = ptn.substring(0, startIdx);
                        return str.startsWith(ptn);
                    } else {
                        // Star in the middle: the text before the first star must start str and
                        // the text after it must end str, e.g. "a*z" matches "abcz".
                        String prefix = ptn.substring(0, startIdx);
                        String suffix = ptn.substring(startIdx + 1, ptn.length());
                        return str.startsWith(prefix) && str.endsWith(suffix);
                    }
                }
            } else {
                // No star means plain equality, already lower-cased.
                return ptn.equalsIgnoreCase(str);
            }
        }
    }
}
