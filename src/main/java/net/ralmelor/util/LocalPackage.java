package net.ralmelor.util;

import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/** Class to handle package information **/
public final class LocalPackage
{
   /** Logger for the class **/
   private static final Logger classlogger=Logger.getLogger(MiscTools.class.getName());
   /** Obtain a local package instance.
    * @param pkgName		Package name
    * @param specTitle	Specification title for this package.
    * @param specVersion	Specification version for this package.
    * @param specVendor	Specification vendor for this package.
    * @param implTitle	Implementation title for this package.
    * @param implVersion	Implementation version for this package.
    * @param implVendor	Implementation vendor for this package.
    */
   public static LocalPackage createLocalPackage(String pkgName,String specTitle,String specVersion,String specVendor,String implTitle,String implVersion,String implVendor)
   {
      // Builds an instance from explicit values only; it is not stored in the package map, so
      // getPackage never returns it.
      return new LocalPackage(pkgName,specTitle,specVersion,specVendor,implTitle,implVersion,implVendor);
   }
   /** Create a LocalPackage instance **/
   private LocalPackage(String pkgName,String specTitle,String specVersion,String specVendor,String implTitle,String implVersion,String implVendor)
   {
      /** Provide basic construction **/
      this.pkgName=pkgName;
      this.specTitle=specTitle;
      this.specVersion=specVersion;
      this.specVendor=specVendor;
      this.implTitle=implTitle;
      this.implVersion=implVersion;
      this.implVendor=implVendor;
   }
   /** Function to handle VM-specific handling of a class **/
   private static Function <Class<?>,LocalPackage> VMSpecific=(baseclass)->
   {   
      // Only a missing specification title sends us to the manifest; if the title is set, every
      // field, even a null one, comes from the Package.
      final Package tpack=baseclass.getPackage();
      /** Do we need to read the manifest? **/
      if(tpack.getSpecificationTitle()==null)
      {
         /** Yes. Read the manifest **/
         try(final InputStream is=baseclass.getResourceAsStream("/META-INF/MANIFEST.MF"))
	 {
	    // The leading slash makes the path absolute from the class loader root. Any exception
	    // while opening or parsing is logged below, and the Package data is used instead.
	    return new LocalPackage(tpack.getName(),new Manifest(is));
	 }		
         /** Log the exception **/
         catch(Exception ie) {classlogger.log(Level.SEVERE,"Error loading package "+tpack.getName(),ie);}
      }
      /** No or we failed. Just create a local package from the package's own data **/
      return new LocalPackage(tpack);
   };
   /** Set the lookup function **/
   public static void setLookupFunction(Function <Class<?>,LocalPackage> VMSpecific) {LocalPackage.VMSpecific=VMSpecific;}
   /** Map of packages and their versions **/
   private static ConcurrentHashMap <String,LocalPackage> packages=new ConcurrentHashMap<>();
   /** Fields associated with a package **/
   private final String pkgName,specTitle,specVersion,specVendor,implTitle,implVersion,implVendor;
   /** Retrieves the package information from the specified realPackage.**/
   @SuppressWarnings("deprecation")
   private LocalPackage(Package realPackage)
   {
  		/** Set our fields **/
  		pkgName=realPackage.getName();
  		specTitle=realPackage.getSpecificationTitle();
  		specVersion=realPackage.getSpecificationVersion();
  		specVendor=realPackage.getSpecificationVendor();
  		implTitle=realPackage.getImplementationTitle();
  		implVersion=realPackage.getImplementationVersion();
  		implVendor=realPackage.getImplementationVendor();
   }
   /** Constructor for a package with a manifest **/
   private LocalPackage(String name,Manifest man) 
   {
      /** Set package name **/
      pkgName=name;
      /** Default values for fields **/
      String tspecTitle=null,tspecVersion=null,tspecVendor=null;
      String timplTitle=null,timplVersion=null,timplVendor=null;
      /** Look for package-specific version **/
      Attributes attr=man.getAttributes(name.replace('.','/').concat("/"));
      if(attr!=null)
      {
  	 /** Got package manifest, fill in fields **/
         tspecTitle=attr.getValue(Attributes.Name.SPECIFICATION_TITLE);
         tspecVersion=attr.getValue(Attributes.Name.SPECIFICATION_VERSION);
         tspecVendor=attr.getValue(Attributes.Name.SPECIFICATION_VENDOR);
         timplTitle=attr.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
         timplVersion=attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
         timplVendor=attr.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
      }
      /** Get main attributes **/
      attr=man.getMainAttributes();
      // Each field falls back on its own, so one package can mix section values with main-section
      // values; fields absent from both stay null.
      if(attr!=null) 
      {
    	 /** If we didn't get the attributes, look in the main attributes as well **/
         if(tspecTitle==null) {tspecTitle=attr.getValue(Attributes.Name.SPECIFICATION_TITLE);}
         if(tspecVersion==null) {tspecVersion=attr.getValue(Attributes.Name.SPECIFICATION_VERSION);}
         if(tspecVendor==null) {tspecVendor=attr.getValue(Attributes.Name.SPECIFICATION_VENDOR);}
         if(timplTitle==null) {timplTitle=attr.getValue(Attributes.Name.IMPLEMENTATION_TITLE);}
         if(timplVersion==null) {timplVersion=attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);}
         if(timplVendor==null) {timplVendor=attr.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);}
      }
      /** Set up fields **/
      specTitle=tspecTitle;
      specVersion=tspecVersion;
      specVendor=tspecVendor;
      implTitle=timplTitle;
      implVersion=timplVersion;
      implVendor=timplVendor;
   }
   /** Get or create a package **/
   public static LocalPackage getPackage(Class<?> baseclass)
   {
      // Keyed by package name, so all classes of one package share one instance, built at most
      // once. The lookup function runs inside computeIfAbsent and must not update this map itself,
      // for example by calling getPackage. A null result is not stored. Changing the function
      // later leaves stored entries as they are.
      return packages.computeIfAbsent(baseclass.getPackage().getName(),(packname)->VMSpecific.apply(baseclass));
   }
   /** Getters for the various fields **/
   public String getName() {return pkgName;}
   /**
    * Any of these may be null when neither the manifest nor the Package supplied a value.
    */
   public String getSpecificationTitle() {return specTitle;}
   public String getSpecificationVersion() {return specVersion;}
   public String getSpecificationVendor() {return specVendor;}
   public String getImplementationTitle() {return implTitle;}
   public String getImplementationVersion() {return implVersion;}
   public String getImplementationVendor() {return implVendor;}
   /** Pattern for splitting versions **/
   private static final Pattern decimalpat=Pattern.compile("\\.");
   /**
    * Compare this package's version data with a desired version.
    *
    * @param  desired
    *         A string representof the desired version, in dot-separated form, that is to be compared with this package
    *         version.
    *
    * @return  <code>true</code> if and only if the specification version represented by this <tt>Package</tt> object is
    *          equal to or later than the desired version.
    *
    * @throws  NumberFormatException
    *         if the specification version or the desired version are not of the expected dot-separated format.
    */
   public boolean isCompatibleWith(String desired) throws NumberFormatException
   {
      /** Must have actual length **/
      if(specVersion==null||specVersion.length()<1) {throw new NumberFormatException("Empty version string");}
      /** Get the version as an array **/
      final String[] specParts=decimalpat.split(specVersion,-1);
      // The -1 limit keeps trailing empty parts, so "1.2." yields an empty part that parseInt
      // rejects rather than ignoring the dot.
      final int[] specNumbers=new int[specParts.length];
      Arrays.setAll(specNumbers,(index)->
      {
         // parseInt accepts a sign, so "-1" is rejected next with a parseInt-style message while
         // "+3" passes as 3.
         final int ri=Integer.parseInt(specParts[index]);
         if(ri<0) {throw new NumberFormatException("For input string: \""+specParts[index]+"\"");}
         return ri;
      });
      /** Get the desired version as an array **/
      final String[] desiredParts=decimalpat.split(desired,-1);
      // desired follows the same parsing rules, and an empty string splits to one empty part and
      // throws. Parts compare numerically and missing parts count as 0: "1.10" is compatible with
      // "1.9", and "1.2" equals "1.2.0".
      final int[] desiredNumbers=new int[desiredParts.length];
      Arrays.setAll(desiredNumbers,(index)->
      {
         final int ri=Integer.parseInt(desiredParts[index]);
         if(ri<0) {throw new NumberFormatException("For input string: \""+desiredParts[index]+"\"");}
         return ri;
      });
      /** Find the maximum length of the two **/
      final int len=Math.max(desiredNumbers.length,specNumbers.length); 
      /** Loop through the parts **/
      for(int i=0;i<len;i++)
      {
         /** Get the version parts, 0 if over the end **/
         final int d=(i<desiredNumbers.length)?desiredNumbers[i]:0,s=(i<specNumbers.length)?specNumbers[i]:0;
         /** Return false if specified smaller than desired **/
         if(s<d) {return false;}
         /** and true if specified larger than desired **/
         else if(s>d) {return true;}
      }
      /** Any differences were covered, so the two are equal **/
      return true;
   }
}
