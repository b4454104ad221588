/*
 * Exposes Equinox framework console commands and Declarative Services component commands through
 * the CE command-provider service. Each command is handed to Equinox's FrameworkCommandProvider or
 * to the SCR command provider found among registered CommandProvider services. Every command
 * method is a _name(CommandInterpreter) annotated with its description and syntax; short aliases
 * carry ShortName and simply call the long-named method. Construction builds the framework
 * delegate, registers this object at the highest ranking, subscribes to bundle events and opens
 * the CommandProvider tracker; stop reverses the registration, the listener and the tracker. The
 * class command is implemented here by scanning bundle class loaders.
 */
package com.alipay.cloudengine.kernel.console.command.provider;

import com.alipay.cloudengine.kernel.osgi.EquinoxUtils;
import com.alipay.cloudengine.kernel.spi.cmd.CECommandProvider;
import com.alipay.cloudengine.kernel.spi.cmd.CmdDescriptrion;
import com.alipay.cloudengine.kernel.spi.cmd.CmdGroup;
import com.alipay.cloudengine.kernel.spi.cmd.ShortName;
import com.alipay.cloudengine.util.common.StringUtils;

import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.equinox.internal.ds.SCRCommandProvider;
import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.eclipse.osgi.framework.internal.core.BundleContextImpl;
import org.eclipse.osgi.framework.internal.core.Framework;
import org.eclipse.osgi.framework.internal.core.FrameworkCommandProvider;
import org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.util.tracker.ServiceTracker;

public class OSGiCommandProvider implements CECommandProvider, SynchronousBundleListener {

    /**
     * Equinox's own command implementation; the interpreter is passed to it unchanged, so it reads
     * the remaining arguments itself.
     */
    FrameworkCommandProvider     fwkCmdProvider;

    BundleContext                context;

    ServiceRegistration<?>       osgiProviderReg;

    Framework                    framework;

    /**
     *  用于获取scr command provider
     */
    ServiceTracker<CommandProvider, CommandProvider> cpTracker;

    /**
     * 用于component命令
     */
    SCRCommandProvider           scrCmdProvider;

    public OSGiCommandProvider(BundleContext context) {
        this.context = context;
        // The cast ties this class to Equinox's BundleContextImpl; a context of any other type
        // fails here with ClassCastException.
        framework = ((BundleContextImpl) context).getFramework();
        fwkCmdProvider = new FrameworkCommandProvider(framework);
        start();
    }

    void start() {
        //to register the bundle command provider
        Dictionary<String, Object> props = new Hashtable<String, Object>();
        // Integer.MAX_VALUE is the highest possible service.ranking, so this registration outranks
        // every other CE command provider with a lower ranking.
        props.put("service.ranking", new Integer(Integer.MAX_VALUE));
        osgiProviderReg = context.registerService(CECommandProvider.class.getName(), this, props);
        // Registered as a SynchronousBundleListener, so bundleChanged runs synchronously while the
        // framework processes each bundle event.
        context.addBundleListener(this);
        //获取scr command provide用于list&component
        cpTracker = new ServiceTracker<CommandProvider, CommandProvider>(context,
            CommandProvider.class.getName(), null);
        cpTracker.open();
        // The SCR provider may not be registered yet; the component commands repeat this lookup
        // when they are used.
        initSCRCommandProvider();
    }

    public void stop() {
        osgiProviderReg.unregister();
        context.removeBundleListener(this);
        cpTracker.close();
    }

    /**
     * If several SCR providers are present, the last one found wins; the providers are the
     * tracker's, which releases them when it closes.
     */
    void initSCRCommandProvider() {
        ServiceReference<CommandProvider>[] serviceRefs = cpTracker.getServiceReferences();
        if (serviceRefs == null) {
            return;
        }
        for (ServiceReference<CommandProvider> sr : serviceRefs) {
            CommandProvider cmd = cpTracker.getService(sr);
            if (cmd instanceof SCRCommandProvider) {
                scrCmdProvider = (SCRCommandProvider) cmd;
            }
        }

    }

    @CmdDescriptrion(des = "Lists all components;\n add -c to display the complete info for each component.", bnf = "[-c] [bundle id]", group = CmdGroup.osgi)
    public void _list(CommandInterpreter intp) throws Exception {
        // Retried lazily because SCR may have registered after start ran.
        if (scrCmdProvider == null) {
            initSCRCommandProvider();
        }
        if (scrCmdProvider == null) {
            intp.println("SCR command provider is not available.");
            return;
        }
        // The interpreter, with any remaining arguments, goes straight to the SCR provider.
        scrCmdProvider._list(intp);
    }

    @ShortName(name = "list")
    public void _ls(CommandInterpreter intp) throws Exception {
        // Alias: ls runs list, and HelpCommandProvider resolves its description through ShortName.
        _list(intp);
    }

    @CmdDescriptrion(des = "Prints all available information about the specified component.", bnf = "<component id>", group = CmdGroup.osgi)
    public void _component(CommandInterpreter intp) throws Exception {
        // Same lazy lookup and unavailable message as _list.
        if (scrCmdProvider == null) {
            initSCRCommandProvider();
        }
        if (scrCmdProvider == null) {
            intp.println("SCR command provider is not available.");
            return;
        }
        scrCmdProvider._component(intp);
    }

    @ShortName(name = "component")
    public void _comp(CommandInterpreter intp) throws Exception {
        _component(intp);
    }

    @CmdDescriptrion(des = "Display threads and thread groups.", group = CmdGroup.osgi)
    public void _threads(CommandInterpreter intp) throws Exception {
        fwkCmdProvider._threads(intp);
    }

    @ShortName(name = "threads")
    public void _td(CommandInterpreter intp) throws Exception {
        _threads(intp);
    }

    @CmdDescriptrion(des = "Display system properties.", group = CmdGroup.osgi)
    public void _props(CommandInterpreter intp) throws Exception {
        fwkCmdProvider._props(intp);
    }

    @ShortName(name = "props")
    public void _pr(CommandInterpreter intp) throws Exception {
        _props(intp);
    }

    @CmdDescriptrion(des = "\ndisplay installed bundles (short status).", bnf = "[-s [<comma separated list of bundle states>]  [<segment of bsn>]]", group = CmdGroup.osgi)
    public void _ss(CommandInterpreter intp) throws Exception {
        fwkCmdProvider._ss(intp);
    }

    @CmdDescriptrion(des = "\ndisplay details for all installed bundles.", bnf = "[-s [<comma separated list of bundle states>]  [<segment of bsn>]]", group = CmdGroup.osgi)
    public void _bundles(CommandInterpreter intp) throws Exception {
        fwkCmdProvider._bundles(intp);
    }

    @CmdDescriptrion(des = "display details for the specified bundle(s).", bnf = "(<id>|<location>)", group = CmdGroup.osgi)
    public void _bundle(CommandInterpreter intp) throws Exception {
        fwkCmdProvider._bundle(intp);
    }

    @ShortName(name = "bundle")
    public void _b(CommandInterpreter intp) throws Exception {
        _bundle(intp);
    }

    @ShortName(name = "class")
    public void _cls(CommandInterpreter intp) throws Exception {
        _class(intp);
    }

    @CmdDescriptrion(des = "\ndisplay the loaded class info.", bnf = "[-cls <className> ]", group = CmdGroup.osgi)
    public void _class(CommandInterpreter intp) throws Exception {
        Bundle bundleList[] = context.getBundles();
        String clazz = intp.nextArgument();
        // When StringUtils.hasText rejects the argument, a usage hint is printed and no bundle is
        // searched.
        if (!StringUtils.hasText(clazz)) {
            intp.println("请输入要查看的类名，格式类似cls com.alipay.sofa.service.api.Client");
            return;
        }
        // A set, so a loader found through several bundles is listed once; its iteration order,
        // and so the output order, is not defined.
        Set<String> loaders = new HashSet<String>();
        StringBuffer sb = new StringBuffer();
        // The loop starts at index 1, so the first bundle in the array returned by getBundles is
        // never searched.
        for (int i = 1; i < bundleList.length; i++) {
            Bundle bundle = bundleList[i];
            ClassLoader loader = EquinoxUtils.getBundleClassLoader(bundle);
            // Only Equinox DefaultClassLoader instances are searched; a bundle with another kind
            // of loader, or none, is skipped.
            if (loader instanceof DefaultClassLoader) {
                try {
                    // A miss or any lookup error is swallowed by the catch below, so that bundle
                    // simply contributes nothing.
                    Class<?> cls = ((DefaultClassLoader) loader).findLocalClass(clazz);
                    if (cls != null) {
                        // A null loader stands for the bootstrap loader; Equinox loaders are
                        // described by their delegate's toString, all others by their own.
                        if (cls.getClassLoader() == null) {
                            loaders.add("<Bootstrap Classloader>");
                        } else if (cls.getClassLoader() instanceof DefaultClassLoader) {
                            loaders.add(((DefaultClassLoader) cls.getClassLoader()).getDelegate()
                                .toString());
                        } else {
                            loaders.add(cls.getClassLoader().toString());
                        }

                    }
                } catch (Exception ignore) {
                    // ignore
                }

            }
        }
        // Each loader becomes one line prefixed with "   >> "; with no hits, a single line names
        // the class that was not found.
        if (loaders.size() > 0) {
            Iterator<String> it = loaders.iterator();
            while (it.hasNext()) {
                String loader = it.next();
                sb.append("   >> ").append(loader).append("\n");
            }
        } else {
            sb.append("   >> not found classloaders for the class '").append(clazz).append("'");
        }
        intp.println(sb.toString());
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public void bundleChanged(BundleEvent event) {
        // Every bundle event is forwarded unchanged to the framework delegate.
        fwkCmdProvider.bundleChanged(event);
    }

}
