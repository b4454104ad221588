/*
 * Class loader for application bundles. The constructor reads the bundle manifest into a name, a
 * work area and a property map, and lets each registered BusinessClassLoaderListener add classpath
 * entries and then react to the new loader. It also installs a ClassFileTransformer named by
 * Loader-Class and parses Instrument-Package. Each class loaded through loadClass is checked, and
 * JDBC Driver classes are recorded; close() later uses reflection to remove drivers of those
 * classes from DriverManager's internal list. createThrowAway returns an inner loader that defines
 * its own copies of the classes chosen for instrumentation.
 */
package com.alipay.cloudengine.extensions.equinox;

import com.alipay.cloudengine.extensions.hook.BusinessClassLoaderListener;
import com.alipay.cloudengine.extensions.osgi.JavaVersion;
import com.alipay.cloudengine.extensions.osgi.OsgiFrameworkUtils;
import com.alipay.cloudengine.extensions.osgi.OsgiServiceHolder;
import com.alipay.cloudengine.kernel.osgi.InstrumentableClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class KernelAceClassLoader extends KernelClasspathClassLoader implements KernelBusinessClassLoader, InstrumentableClassLoader {

	public static final String BUNDLE_ACE_DEFINED_CLASSPATH = "Ace-Module";
	public static final String BUNDLE_ACE_LOADER_CLASS = "Loader-Class";
	
	/**
	 * Prefixes that are never instrumented, even when Instrument-Package would include them.
	 */
	private static final String[] EXCLUDED_PACKAGES = { "java.", "javax.", "sun.", "oracle." };
	private static final String HEADER_INSTRUMENT_PACKAGE = "Instrument-Package";
	private static final String APPLICATION_LOCATION = "Application-Location";
	
	/**
	 * Trimmed prefixes from Instrument-Package; an empty array means every class not excluded is
	 * instrumented.
	 */
	private final String[] instrumentedPackages;
	
	private String appName;
	private String workarea;
	/**
	 * Copy of all manifest headers, passed to the listeners and read for Loader-Class.
	 */
	private Map<String, Object> properties;
	
	/**
	 * Driver classes seen by loadClass; guarded by monitor because loads can run on several
	 * threads.
	 */
	private final Set<Class<java.sql.Driver>> loadedDriverClasses = new HashSet<Class<java.sql.Driver>>();
	private final Object monitor = new Object();

	private static final boolean PARALLEL_CAPABLE;
	
	static {
		boolean parallelCapable;
		// Calls the protected ClassLoader.registerAsParallelCapable by reflection. Any failure,
		// such as the method being absent on runtimes before Java 7, yields false, and
		// isParallelCapable reports the result.
		try {
			Method parallelCapableMethod 
				= ClassLoader.class.getDeclaredMethod("registerAsParallelCapable", (Class<?>[])null);
			parallelCapableMethod.setAccessible(true);
			parallelCapable = (Boolean)parallelCapableMethod.invoke(null, (Object[])null);
		} catch (Throwable e) {
			parallelCapable = false;
		} 
		if(parallelCapable)
			System.out.println("KernelAceClassLoader register as parallel success.");
		else
			System.out.println("KernelAceClassLoader do not register as parallel.");
		PARALLEL_CAPABLE = parallelCapable;
	}
	
	public KernelAceClassLoader(ClassLoader parent, ClassLoaderDelegate delegate,
			ProtectionDomain domain, BaseData bundledata, String[] classpath) {
		super(parent, delegate, domain, bundledata, classpath);
		// Order matters: setupProperties must run before the listener and weaving steps, which
		// both read properties. Weaving comes after the listeners, so a Loader-Class can be found
		// on classpath entries the listeners added.
		setupBusinessName(bundledata);
		setupApplicationWorkarea(bundledata);
		setupProperties(bundledata);
		processBusinessClassLoaderListener();
		setupLoadtimeWeaving();
		// Set last, so nothing earlier in the constructor can use shouldInstrument.
		this.instrumentedPackages = findInstrumentedPackages(bundledata.getBundle());
	}

	/**
	 * Records a Driver only when the load succeeds; a ClassNotFoundException from super passes
	 * through with nothing stored.
	 */
	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    	Class<?> loadedClass = super.loadClass(name, resolve);
        storeClassIfDriver(loadedClass);
        return loadedClass;
	}
	
	/**
	 * business system classloader
	 */
	@Override
	public boolean isBusinessSystem(){
		return true;
	}
	
	@Override
	public String getApplicationWorkingArea() {
		return workarea;
	}

	@Override
	public String getBusinessName() {
		return appName;
	}
	
	/**
	 * Reads the app_name header; if the manifest cannot be read, appName stays null.
	 */
	private void setupBusinessName(BaseData bundledata) {
		try {
			appName = (String) bundledata.getManifest().get(APP_NAME);
		} catch (BundleException e) {
			//do nothing
		}
	}
	
	/**
	 * Reads Application-Location; if the manifest cannot be read, workarea stays null.
	 */
	private void setupApplicationWorkarea(BaseData bundledata){
		try {
			workarea = (String) bundledata.getManifest().get(APPLICATION_LOCATION);
		} catch (BundleException e) {
			//do nothing
		}
	}
	
	private void setupProperties(BaseData bundledata){
		try {
			// Stays empty when getManifest throws, so setupLoadtimeWeaving installs no transformer.
			properties = new HashMap<String, Object>();
			Dictionary<String, String> dictionary = bundledata.getManifest();
			Enumeration<String> keys = dictionary.keys();
			while(keys.hasMoreElements()){
				String key = keys.nextElement();
				properties.put(key, dictionary.get(key));
			}
		} catch (BundleException e) {
			//do nothing
		}
	}
	
	/**
	 * No transformer is installed when Loader-Class is absent or rejected by hasText.
	 */
	private void setupLoadtimeWeaving(){
		String loaderClass = (String) properties.get(BUNDLE_ACE_LOADER_CLASS);
		if(!OsgiFrameworkUtils.hasText(loaderClass)){
			return;
		}
		// The class is loaded and resolved through this loader and created with its no-argument
		// constructor. Any failure is wrapped in KernelClassLoaderException, so the constructor
		// fails too.
		try {
			Class<?> clazz = this.loadClass(loaderClass, true);
			ClassFileTransformer transformer = (ClassFileTransformer)clazz.newInstance();
			addClassFileTransformer(transformer);
		} catch (Exception e) {
			throw new KernelClassLoaderException("Loader-Class in application MANIFEST.MF initialized failed!!!", e);
		}
	}
	
	/**
	 * Listeners run in the order getServices returns them. For each one, its extra classpath
	 * entries are appended before businessClassLoaderCreated is called.
	 */
	private void processBusinessClassLoaderListener(){
		List<OsgiServiceHolder<BusinessClassLoaderListener>> listeners = 
			OsgiFrameworkUtils.getServices(bundleContext, BusinessClassLoaderListener.class);
		if(listeners == null) {
			return;
		}
		for(OsgiServiceHolder<BusinessClassLoaderListener> holder: listeners){
			BusinessClassLoaderListener listener = holder.getService();
			//before
			List<String> classpaths = listener.customClassLoaderResoucesPath(properties, this);
			if(classpaths != null){
				for(String classpath: classpaths){
					try {
						// Each entry is a file path turned into a URL through File.toURI, so a
						// relative path resolves against the working directory. A bad entry is
						// only logged and the rest are still added.
						File file = new File(classpath);
						ucp.addURL(file.toURI().toURL());
					} catch (Exception e) {
						System.err.println("MalformedURLException, the classpath " + classpath + " is not a correct URL format!");  
					}
				}
			}
			//after
			listener.businessClassLoaderCreated(properties, this);
		}
	}
	
    /**
     * Example: the header "com.a, com.b" yields {"com.a", "com.b"}. An absent or empty header
     * yields an empty array.
     */
    private String[] findInstrumentedPackages(Bundle bundle) {
        String headerValue = bundle.getHeaders().get(HEADER_INSTRUMENT_PACKAGE);
        if (headerValue == null || headerValue.length() == 0) {
        	return new String[0];
        }
        // An entry that is empty after trimming (for example from "com.a,,com.b") becomes "",
        // which startsWith matches for every class name.
        String[] vals = headerValue.split(",");
        String[] packageNames = new String[vals.length];
        for (int x = 0; x < packageNames.length; x++) {
        	packageNames[x] = vals[x].trim();
        }
        return packageNames;
    }
    
    /**
     * Example with no Instrument-Package header: "com.x.Foo" is included and not excluded, so
     * true; "java.util.List" is included but excluded, so false.
     */
    private boolean shouldInstrument(String className) {
        return includedForInstrumentation(className) && !excludedFromInstrumentation(className);
    }
    
    private boolean includedForInstrumentation(String className) {
        if (instrumentedPackages.length == 0) {
            return true;
        }
        for (String instrumentedPackage : instrumentedPackages) {
            // A plain prefix test, so "com.foo" also matches "com.foobar.Baz".
            if (className.startsWith(instrumentedPackage)) {
                return true;
            }
        }
        return false;
    }

    private boolean excludedFromInstrumentation(String className) {
        for (String excludedPackage : EXCLUDED_PACKAGES) {
            if (className.startsWith(excludedPackage)) {
                return true;
            }
        }
        return false;
    }
	
	@Override
	public void close() {
		clearJdbcDrivers();
	}
	
	/**
	 * The Set makes repeated loads of the same driver class a no-op.
	 */
	protected void storeClassIfDriver(Class<?> candidateClass) {
		if (Driver.class.isAssignableFrom(candidateClass)) {
			synchronized (this.monitor) {
				@SuppressWarnings("unchecked")
				Class<java.sql.Driver> driverClass = (Class<java.sql.Driver>) candidateClass;
				this.loadedDriverClasses.add(driverClass);
			}
		}
	}
	
	protected void clearJdbcDrivers() {
		Set<Class<java.sql.Driver>> localLoadedDriverClasses;
		// The set is copied under the lock, so the reflective DriverManager work below runs
		// without holding monitor.
		synchronized (this.monitor) {
			localLoadedDriverClasses = new HashSet<Class<java.sql.Driver>>(this.loadedDriverClasses);
		}
		int version = JavaVersion.getJavaVersion();
		// Only Java 1.6 and 1.7 are handled; for any other version nothing is deregistered.
		if(version == JavaVersion.JAVA_VERSION_1_6){
			clearDriver1_6(localLoadedDriverClasses);
		}else if(version == JavaVersion.JAVA_VERSION_1_7){
			clearDriver1_7(localLoadedDriverClasses, this);
		}
	}
	
    /**
     * Locks DriverManager.class and reads its private registeredDrivers list. Each entry's private
     * driver field is checked, and entries whose driver's class was loaded here are removed. Any
     * reflection failure, for example a different field layout, is logged with obj and stops the
     * pass.
     */
    public static void clearDriver1_7(Set<Class<java.sql.Driver>> localLoadedDriverClasses, Object obj){
    	synchronized (java.sql.DriverManager.class) {
    		try {
    			Field registeredDriversField = java.sql.DriverManager.class.getDeclaredField("registeredDrivers");
    			registeredDriversField.setAccessible(true);
    			CopyOnWriteArrayList<?> registeredDrivers = (CopyOnWriteArrayList<?>) registeredDriversField.get(null);
    			for(int i=0; i<registeredDrivers.size(); i++){
    				Object driverObj = registeredDrivers.get(i);
    				Field driverField = driverObj.getClass().getDeclaredField("driver");
    				driverField.setAccessible(true);
    				if(localLoadedDriverClasses.contains(driverField.get(driverObj).getClass())){
    					// The decrement re-checks the same index after removal. With [A, B] and A
    					// matching, A is removed, i goes to -1 and then 0, and B is checked next.
    					registeredDrivers.remove(i--);
    				}
    			}
    		}catch (Exception e) {
    			System.err.println("Failure when clearing JDBC drivers for " + obj);
    			e.printStackTrace(System.err);
    		}
    	}
	}
    
	/**
	 * Removes matching entries from DriverManager's private writeDrivers vector through its
	 * iterator. readDrivers is then replaced with a clone of the result, so both fields list the
	 * same drivers.
	 */
	@SuppressWarnings("unchecked")
	private void clearDriver1_6(Set<Class<java.sql.Driver>> localLoadedDriverClasses){
		synchronized (java.sql.DriverManager.class) {
			try {
				Field writeDriversField = java.sql.DriverManager.class.getDeclaredField("writeDrivers");
				writeDriversField.setAccessible(true);
				Vector<?> writeDrivers = (Vector<?>) writeDriversField.get(null);
				Iterator<?> driverElements = writeDrivers.iterator();
				while(driverElements.hasNext()){
					Object driverObj = driverElements.next();
					Field driverField = driverObj.getClass().getDeclaredField("driver");
					driverField.setAccessible(true);
					if(localLoadedDriverClasses.contains(driverField.get(driverObj).getClass())){
						driverElements.remove();
					}
				}
				Vector<?> readDrivers = (Vector<?>) writeDrivers.clone();
				Field readDriversField = java.sql.DriverManager.class.getDeclaredField("readDrivers");
				readDriversField.setAccessible(true);
				readDriversField.set(null, readDrivers);
			} catch (Exception e) {
				System.err.println("Failure when clearing JDBC drivers for " + this);
				e.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Appends to the inherited transformers collection; the count is reported by
	 * getClassFileTransformerCount.
	 */
	public void addClassFileTransformer(ClassFileTransformer transformer) {
		transformers.add(transformer);
	}

	public boolean isInstrumented() {
		return true;
	}

	public int getClassFileTransformerCount() {
		return transformers.size();
	}

	/**
	 * Built inside doPrivileged because creating a ClassLoader needs the createClassLoader
	 * permission when a security manager is installed.
	 */
	@Override
	public ThrowAwayClassLoader createThrowAway() {
		return AccessController.doPrivileged(new PrivilegedAction<ThrowAwayClassLoader>() {
			@Override
			public ThrowAwayClassLoader run() {
				return new ThrowAwayClassLoader();
			}
		});
	}
	
	
	
	/**
	 * Loader for trial loading with instrumentation: classes not chosen for instrumentation go
	 * straight to the outer loader; the others it defines itself, from the outer loader's class
	 * files, so they are dropped with it.
	 */
	final class ThrowAwayClassLoader extends ClassLoader {
		/**
		 * Classes already returned by this loader, keyed by name, checked before any new copy is
		 * defined.
		 */
		private final ConcurrentMap<String, Class<?>> loadedClasses = new ConcurrentHashMap<String, Class<?>>();

		private ThrowAwayClassLoader() {
		}

		@Override
		public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Names outside the instrumented packages, or under the excluded prefixes, resolve to
			// the outer loader's own classes.
			if (!shouldInstrument(name))
				return KernelAceClassLoader.this.loadClass(name, resolve);
			
			// A class the outer loader has already defined is reused rather than copied.
			Class<?> cls = KernelAceClassLoader.this.findLoadedClass(name);
			if (cls == null) { // try locally
                cls = this.loadedClasses.get(name);
	            if (cls == null) {
	                cls = defineCopy(name);
	            }
			}
			if (cls == null)
				throw new ClassNotFoundException(name);
			if (resolve) {
				resolveClass(cls);
			}
			// putIfAbsent keeps the first class cached for a name if two threads return at once.
			this.loadedClasses.putIfAbsent(name, cls);
			return cls;
		}

		/**
		 * Synchronized so two threads cannot define the same name twice, which defineClass would
		 * reject with a LinkageError. It returns null when the outer loader has no class file for
		 * the name, and loadClass turns that into ClassNotFoundException. The copy uses the
		 * inherited domain.
		 */
		private synchronized Class<?> defineCopy(String name) throws ClassNotFoundException {
			Class<?> cls = findLoadedClass(name);
			URL url = KernelAceClassLoader.this.getResource(name.replace('.', '/') + ".class");
			if (cls != null || url == null) {
				return cls;
			}
			try (InputStream in = url.openStream()) {
				byte[] bytes = in.readAllBytes();
				return defineClass(name, bytes, 0, bytes.length, domain);
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}

		/**
		 * Resource lookups go straight to the outer loader, so the copies read the same files.
		 */
		@Override
		public URL getResource(String name) {
			return KernelAceClassLoader.this.getResource(name);
		}

		@Override
		public Enumeration<URL> getResources(String name) throws IOException {
			return KernelAceClassLoader.this.getResources(name);
		}
	}

	/**
	 * The path is turned into a URL through File.toURI and appended to the inherited ucp.
	 */
	@Override
	public void addCustomClasspath(String path) throws MalformedURLException {
		File file = new File(path);
		ucp.addURL(file.toURI().toURL());
	}

	@Override
	public void addCustomClasspath(URL path) {
		ucp.addURL(path);
	}

	@Override
	public void removeCustomClasspath(String path) throws MalformedURLException {
	}

	@Override
	public void removeCustomClasspath(URL path) {
	}

	@Override
	public boolean isParallelCapable() {
		return PARALLEL_CAPABLE;
	}
	
}
