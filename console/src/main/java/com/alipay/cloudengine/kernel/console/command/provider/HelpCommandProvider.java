/*
 * Implements the help command, which looks up one console command by name across every registered
 * CE command provider and prints its description and syntax. Construction opens a tracker over
 * CECommandProvider services and registers this object as one of them, so it finds its own
 * commands too; stop undoes both. Lookup uses reflection: a command named x is a declared method
 * _x(CommandInterpreter) on a provider. A short alias is redirected through its ShortName
 * annotation to the long-named method, whose CmdDescriptrion is printed.
 */
package com.alipay.cloudengine.kernel.console.command.provider;

import com.alipay.cloudengine.kernel.spi.cmd.CECommandProvider;
import com.alipay.cloudengine.kernel.spi.cmd.CmdDescriptrion;
import com.alipay.cloudengine.kernel.spi.cmd.CmdGroup;
import com.alipay.cloudengine.kernel.spi.cmd.ShortName;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

public class HelpCommandProvider implements CECommandProvider {

    ServiceTracker<CECommandProvider, CECommandProvider> cecpTracker;

    BundleContext                                        context;

    int[]                                                spacing      = { 0, 18 };

    ServiceRegistration<?>                               serviceReg;

    /**
     * Tracking and registration start immediately, so the context must be valid when the object is
     * built.
     */
    public HelpCommandProvider(BundleContext context) {
        this.context = context;
        start();
    }

    void start() {
        cecpTracker = new ServiceTracker<CECommandProvider, CECommandProvider>(context,
            CECommandProvider.class.getName(), null);
        cecpTracker.open();
        // to register the bundle command provider
        serviceReg = context.registerService(CECommandProvider.class.getName(), this, null);
    }

    /**
     * Unregisters this provider first, then closes the tracker, which releases the provider
     * objects it obtained.
     */
    public void stop() {
        serviceReg.unregister();
        cecpTracker.close();
    }

    @CmdDescriptrion(des = "列举所有CE控制台的指令。", bnf = "[<cmd>]", group = CmdGroup.common)
    public void _help(CommandInterpreter intp) {
        // Only the first argument is used; with none, a prompt is printed instead of a list of
        // commands.
        String cmd = intp.nextArgument();
        if (cmd == null) {
            intp.println("请指定命令名称。");
            return;
        }

        // 收集所有已注册的CE命令提供者
        ServiceReference<CECommandProvider>[] ceServiceRefs = cecpTracker.getServiceReferences();
        List<CECommandProvider> list = new ArrayList<CECommandProvider>();
        if (ceServiceRefs != null) {
            for (ServiceReference<CECommandProvider> sf : ceServiceRefs) {
                // The tracker's own service objects: it releases them when it closes.
                list.add(cecpTracker.getService(sf));
            }
        }
        Class<?>[] parameterTypes = { CommandInterpreter.class };
        Method method = null;
        for (CECommandProvider provider : list) {
            try {
                // getDeclaredMethod sees only methods declared on the provider's own class, not
                // inherited ones.
                method = provider.getClass().getDeclaredMethod("_" + cmd, parameterTypes);
                // An alias such as ls points at list, whose method carries the description.
                if (method.isAnnotationPresent(ShortName.class)) {
                    String longName = method.getAnnotation(ShortName.class).name();
                    method = provider.getClass().getDeclaredMethod("_" + longName, parameterTypes);
                }
            } catch (NoSuchMethodException nsme) {
                // Providers lacking the method are skipped; the first one that declares it ends
                // the search through the break below.
                continue;
            } catch (Exception e) {
                e.printStackTrace(System.err);
                intp.println("命令执行异常，异常信息请查看stderr.log。");
                return;
            }
            break;
        }

        if (method == null) {
            intp.println("没有找到命令:" + cmd);
            return;
        }

        CmdDescriptrion anno = method.getAnnotation(CmdDescriptrion.class);
        // Prints the description, then the BNF syntax on the next line.
        intp.println(anno.des() + "\n" + anno.bnf());
    }

    @Override
    public String getHelp() {
        return null;
    }

}
