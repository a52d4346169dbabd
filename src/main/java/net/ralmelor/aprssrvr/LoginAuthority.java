/*
 * Base for pluggable login authorities, found through ServiceLoader with the addon class loader
 * and kept in a registry keyed by their concrete class. initProviders must run first: it sets the
 * two global flags from the login properties and initializes every provider with those same
 * properties. Afterwards logInstance looks providers up, and createLogin on a provider builds a
 * LoginInfo record for one session.
 */
package net.ralmelor.aprssrvr;

import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.util.AddonClassLoader;
import net.ralmelor.util.ciPropMap;

public abstract class LoginAuthority
{

    public static final void initProviders(ciPropMap loginprops)
    {
        // Both flags default to false when their properties are absent.
        ValidateCallsigns=loginprops.getProperty("ValidateCallsigns",false);
        AllowUnverifiedPositsWx=loginprops.getProperty("UnverifiedPositsWx",false);
        ServiceLoader<LoginAuthority> sl = ServiceLoader.load(LoginAuthority.class,
                AddonClassLoader.getClassLoader());
        for (Iterator<LoginAuthority> iterator = sl.iterator(); iterator.hasNext();)
        {
            LoginAuthority la = iterator.next();
            la.Init(loginprops);
            // Keyed by exact runtime class; a second provider of the same class replaces the
            // first.
            authorities.put(la.getClass(),la);
        }
    }

    public static final <T extends LoginAuthority> T logInstance(Class<T> authClass)
    {
        // Returns null when no provider of exactly that class was loaded; a provider whose class
        // is a subclass of authClass is not found under authClass.
        return authClass.cast(authorities.get(authClass));
    }

    protected abstract void Init(ciPropMap props);

    private static final Map<Class<? extends LoginAuthority>,LoginAuthority> authorities=new HashMap<>();
    protected static boolean ValidateCallsigns;
    protected static boolean AllowUnverifiedPositsWx;
    

    public static boolean isValidateCallsigns()
    {
        return ValidateCallsigns;
    }

    public static boolean isAllowUnverifiedPositsWx()
    {
        return AllowUnverifiedPositsWx;
    }

    public abstract LoginInfo createLogin(CallsignSSID login,String software,String version,Object extrainfo,boolean canSendPackets,boolean isRemote);
    

    public static class LoginInfo
    {
        public final CallsignSSID login;
        public final String software;
        public final String version;        
        public final Object extrainfo;
        public final boolean canSendPackets;
        /**
         * Stamped when the record is built, so it marks the moment createLogin ran.
         */
        public final Instant loginTime=Instant.now();
        public final boolean isRemote;

        protected LoginInfo(CallsignSSID login,String software,String version,Object extrainfo,boolean canSendPackets,boolean isRemote)
        {
            this.login=login;
            this.software=software;
            this.version=version;
            this.extrainfo=extrainfo;
            this.canSendPackets=canSendPackets;
            this.isRemote=isRemote;
        }

        /**
         * Two logins are equal and hash alike whenever their callsign-SSIDs match, whatever the
         * software, time or other fields.
         */
        @Override
        public int hashCode()
        {
            return login.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof LoginInfo && login.equals(((LoginInfo)obj).login);
        }
        
        public boolean extrainfoIsEmpty()
        {
            // Counts as empty when null or when its string form is empty.
            return extrainfo==null || extrainfo.toString().isEmpty();
        }
    }
  
}
