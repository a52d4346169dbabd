package net.ralmelor.aprs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralmelor.util.MiscTools;

/**
 * Implements latitude and longitude functions used by multiple packets.
 */
public final class geography implements Cloneable
{
/**
 * Shared objects for the "no ambiguity" and "zero ambiguity" position ambiguity values.
 */
	private static final AmbiguityRectangle noAmbiguity = new AmbiguityRectangle(Double.NaN, Double.NaN, -1);
	/**
	 * Level 0 is kept apart from -1. Its start is NaN, so getLat and getLong return NaN and
	 * isValid is false.
	 */
	private static final AmbiguityRectangle zeroAmbiguity = new AmbiguityRectangle(Double.NaN, Double.NaN, 0);

/********************************************************************************************************************/
/***********************************     CLASS for AMBIGUITY REGION   ***********************************************/
/********************************************************************************************************************/
	private static class AmbiguityRectangle
	{
		// Half of the total square for each ambiguity level
		private static final double ambiguityOffset[] = {Double.NaN, 5, 0.5, 1.0/12.0, 1.0/120.0, 1.0/1200.0, 1.0/12000.0};

		private final int ambiguity;
		private final double startlat, startlon;

/**
 * @param lat	- starting latitude in decimal
 * @param lon	- starting longitude in decimal
 * @param ambiguity	- Number of digits of position ambiguity 0-5
 */
		private AmbiguityRectangle(final double lat, final double lon, final int ambiguity)
		{
			// Any level outside 0 to 5 means no ambiguity, stored as -1, and the position is kept
			// as given.
			if ((ambiguity < 0) || (ambiguity > 5))
				this.ambiguity = -1;
			else
				this.ambiguity = ambiguity;
			if ((this.ambiguity < 0) || Double.isNaN(lat))
				startlat = lat;
			else if (ambiguity == 0)
				startlat = Double.NaN;
			else
			{
				final BigDecimal latddmm = convertDDToDDMM(lat);
				// Moving the point by ambiguity-4 and truncating drops the hidden DDMM digits. For
				// 35.5 (3530.00) this gives 30 at level 1, 35 at level 2 and 35.5 at levels 3 to
				// 5.
				final double tlat = convertDDMMToDD(latddmm.movePointRight(ambiguity-4).setScale(0, RoundingMode.DOWN).movePointLeft(ambiguity-4));
				// A box starting at a pole is dropped as NaN, which later makes isValid false. A start
				// of zero takes the sign of lat, so a box on the equator keeps its hemisphere.
				if (Math.abs(tlat) >= 90)
					startlat = Double.NaN;
				else
					startlat = Math.copySign(tlat, lat);
			}
			if ((this.ambiguity < 0) || Double.isNaN(lon))
				startlon = lon;
			else if (ambiguity == 0)
				startlon = Double.NaN;
			else
			{
				final BigDecimal londdmm = convertDDToDDMM(lon);
				final double tlon = convertDDMMToDD(londdmm.movePointRight(ambiguity-4).setScale(0, RoundingMode.DOWN).movePointLeft(ambiguity-4));
				// Likewise, a box starting at 180 degrees of longitude is dropped as NaN.
				if (Math.abs(tlon) >= 180)
					startlon = Double.NaN;
				else
					startlon = Math.copySign(tlon, lon);
			}
		}

		private double getCenterLong()
		{
			if ((ambiguity <= 0) || Double.isNaN(startlon))
				return startlon;
			// Truncation ran toward zero, so the half-box offset is added away from zero. At level
			// 2, -35.5 starts at -35 and its centre is -35.5. A start of -0.0 counts as negative.
			return startlon + Math.copySign(ambiguityOffset[ambiguity], startlon);
		}

		private double getCenterLat()
		{
			if ((ambiguity <= 0) || Double.isNaN(startlat))
				return startlat;
			return startlat + Math.copySign(ambiguityOffset[ambiguity], startlat);
		}

/**
 * 
 * @return - an array with the beginning longitude and latitude, the width, and the height of an ambiguity box
 */
		private double[] getRectangle()
		{
			final double retrect[] = new double[4];

			retrect[0] = startlon;
			retrect[1] = startlat;
			if ((ambiguity <= 0) || Double.isNaN(startlon) || Double.isNaN(startlat))
			{
				retrect[2] = 0;
				retrect[3] = 0;
			}
			else
			{
				// Width and height carry the hemisphere sign, so the box grows away from the
				// equator and prime meridian, as the centre does.
				retrect[2] = Math.copySign(ambiguityOffset[ambiguity] * 2, startlon);
				retrect[3] = Math.copySign(ambiguityOffset[ambiguity] * 2, startlat);
			}
			return retrect;
		}
	}

/********************************************************************************************************************/
/************************************************      STATICS         **********************************************/
/********************************************************************************************************************/
	private static final Pattern DDMMPattern = Pattern.compile("^(\\d{2,3})(\\d{2}\\.\\d{2,})$");

	static double convertDDMMToDD(final String latlon)
	{
		Matcher DDMMregex;

		if (!(DDMMregex = MiscTools.getMatcher(DDMMPattern, latlon)).matches())
			return Double.NaN;
		final double minutes = Double.parseDouble(DDMMregex.group(2));
		if (minutes >= 60)
			return Double.NaN;
		final String strdegs = DDMMregex.group(1);
		final double retdeg = minutes/60d + Integer.parseUnsignedInt(strdegs);
		// The digit count sets the range: two degree digits are latitude up to 90, three are
		// longitude up to 180. The string has no sign, and "3530.00" gives 35.5.
		switch (strdegs.length())
		{
		case 2:
			if (retdeg <= 90)
				return retdeg;
			return Double.NaN;
		case 3:
			if (retdeg <= 180)
				return retdeg;
			return Double.NaN;
		}
// Probably won't ever reach here - most likely would be caught in the RegEx expressions
		return Double.NaN;
	}

	private static final BigDecimal sixty = BigDecimal.valueOf(60);
	
	private static double convertDDMMToDD(final BigDecimal latlon)
	{
		final BigDecimal degs = latlon.movePointLeft(2).setScale(0, RoundingMode.DOWN);
		// For -3530.00 the degrees are -35 and the minutes -30, giving -35.5.
		return latlon.subtract(degs.movePointRight(2)).doubleValue()/60d + degs.doubleValue();
	}

	private static BigDecimal convertDDToDDMM(final double latlon)
	{
		if (Double.isNaN(latlon))
			return null;
		final BigDecimal dd = BigDecimal.valueOf(latlon);
		final BigDecimal degs = dd.setScale(0, RoundingMode.DOWN);
		// Minutes are rounded half up to two places, then degrees are shifted into the hundreds.
		// So 35.5 gives 3530.00, -35.5 gives -3530.00, and NaN gives null. Minutes that round to
		// 60.00 carry into the degrees, so 35.99999 gives 3600.00.
		final BigDecimal mins = dd.subtract(degs).multiply(sixty).setScale(2, RoundingMode.HALF_UP);
		if (mins.abs().compareTo(sixty) == 0)
			return degs.add(BigDecimal.valueOf(mins.signum())).movePointRight(2).setScale(2);
		return mins.add(degs.movePointRight(2));
	}

/********************************************************************************************************************/
/*****************************************      Latitude/Longitude routines        **********************************/
/********************************************************************************************************************/
/**
 * Latitude in decimal
 */
	private double Lat;
/**
 * Longitude in decimal
 */
	private double Lon;
	public double Z;
	public double M;
/**
 * Position ambiguity region
 */
	private AmbiguityRectangle ambiguitySquare;

/**
 * @param Diameter - diameter of the Earth
 */
	private static final double Diameter = 2 * 6367.45; // 2 x R of earth in km
/**
 * @param degreestokm - convert degrees of lat to km
 */
	private static final double degreestokm = 111.12;

	public geography()
	{
		Lat = Double.NaN;
		Lon = Double.NaN;
		Z = Double.NaN;
		M = Double.NaN;
		ambiguitySquare = noAmbiguity;
	}

/**
 * 
 * @param Lat Latitude in decimal
 * @param Lon Longitude in decimal
 */
	public geography(final double Lat, final double Lon)
	{
		if (Double.isNaN(Lat) || (Math.abs(Lat) > 90))
			this.Lat = Double.NaN;
		else
			this.Lat = Lat;
		if (Double.isNaN(Lon) || (Math.abs(Lon) > 180))
			this.Lon = Double.NaN;
		else
			this.Lon = Lon;
		Z = Double.NaN;
		M = Double.NaN;
		ambiguitySquare = noAmbiguity;
	}

	@Override
	public Object clone()
	{
		// The constructor re-checks the ranges. The rectangle's fields are final, so the instance
		// can be shared.
		final geography retobj = new geography(Lat, Lon);
		retobj.M = M;
		retobj.Z = Z;
		retobj.ambiguitySquare = ambiguitySquare;
		return retobj;
	}

	public boolean isValid()
	{
		// Level 0 always counts as invalid. A positive level also needs a box that was not dropped
		// at a pole or at 180 degrees.
		if ((ambiguitySquare.ambiguity == 0) || Double.isNaN(Lat) || Double.isNaN(Lon))
			return false;
		else if (ambiguitySquare.ambiguity <= 0)
			return true;
		else
			return !Double.isNaN(ambiguitySquare.getCenterLat()) && !Double.isNaN(ambiguitySquare.getCenterLong());
	}

	public double getLat()
	{
		// With ambiguity 0 or more, the reported latitude is the box centre, not the stored value.
		if (ambiguitySquare.ambiguity < 0)
			return Lat;
		return ambiguitySquare.getCenterLat();
	}

	public void setLat(final double Lat)
	{
		// NaN never equals itself, so setting NaN always goes on to rebuild the box.
		if (this.Lat == Lat)
			return;		// No need to change if everything is the same
		if (Double.isNaN(Lat) || (Math.abs(Lat) > 90))
			this.Lat = Double.NaN;
		else
			this.Lat = Lat;
		setAmbiguity(ambiguitySquare.ambiguity);
	}

	public double getLong()
	{
		if (ambiguitySquare.ambiguity < 0)
			return Lon;
		return ambiguitySquare.getCenterLong();
	}
	
	public void setLong(final double Lon)
	{
		if (Double.isNaN(Lon) || (Math.abs(Lon) > 180))
			this.Lon = Double.NaN;
		else
			this.Lon = Lon;
		setAmbiguity(ambiguitySquare.ambiguity);
	}

	public int getAmbiguity()
	{
		return ambiguitySquare.ambiguity;
	}

	public void setAmbiguity(final int ambiguity)
	{
		// Level 0 and no ambiguity use shared instances. Only levels 1 to 5 build a box from the
		// current position.
		if ((ambiguity < 0) || (ambiguity > 5))
			this.ambiguitySquare = noAmbiguity;
		else if (ambiguity == 0)
			this.ambiguitySquare = zeroAmbiguity;
		else
			this.ambiguitySquare = new AmbiguityRectangle(Lat, Lon, ambiguity);
	}

	public double[] getAmbiguitySquare()
	{
		final double retsquare[] =  ambiguitySquare.getRectangle();
		if (ambiguitySquare.ambiguity < 0)
		{
			retsquare[0] = Lon;
			retsquare[1] = Lat;
		}
		return retsquare;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof geography))
			return false;
		// Only the raw position is compared and ambiguity is ignored. A NaN coordinate never
		// matches.
		return (Lat == ((geography)obj).Lat) && (Lon == ((geography)obj).Lon);
	}

	@Override
	public int hashCode()
	{
		// Adding 0.0 turns -0.0 (0 S or 0 W) into 0.0, which equals() already matches.
		return Objects.hash(Lat + 0.0, Lon + 0.0);
	}
	
/**
 * 
 * @param remote is the remote location for which we are finding distance from.
 * @return distance away in km
 */
	public double distanceBetween(final geography remote)
	{
		if (!isValid() || !remote.isValid())
			return Double.NaN;
		if (this.equals(remote))
			return 0;
		if (Lon == remote.Lon)
			return Math.abs(Lat - remote.Lat) * degreestokm;
		if (Math.abs(Lon - remote.Lon) == 180)
		{
			// The path runs over the nearer pole: 90-Lat plus 90-remote.Lat in the north, so two
			// points on the equator are 180 degrees apart.
			double tlat = 180 - Math.abs(Lat + remote.Lat);
			if (tlat > 180)
				tlat = 360 - tlat;
			return tlat * degreestokm;
		}
		final double rlat = Math.toRadians(Lat) ;
		final double rrlat = Math.toRadians(remote.Lat);
		// This is the haversine formula with sin²(x/2) written as (1-cos x)/2. From (0,0) to
		// (0,90) it gives 12734.9 × asin(√0.5) ≈ 10002 km. It uses the raw position, not the
		// ambiguity centre.
		return Diameter * Math.asin (Math.sqrt((1 - Math.cos(rlat - rrlat))/2 + 
				Math.cos(rlat) * Math.cos(rrlat) * (1 - Math.cos(Math.toRadians(Lon - remote.Lon)))/2));
	}

/**
 * Calculate distance between two points in degrees.
 * 
 * @param remote is the remote location for which we are finding distance from.
 * @return distance away in degrees
 */
	public double distanceToDegrees(final geography remote)
	{
		if (!remote.isValid())
			return Double.NaN;
		if (this.equals(remote))
			return 0;
		final double a, b;
		double C;
// 
// get C, a, b of the spherical triangle (3-sided)
//         NOTE: the third vertex is the South Pole when both points are southern, otherwise the North Pole
//             a is always the co-latitude of `this`
//             b is always the co-latitude of `remote`
//             C is the difference in longitude
// to find the distance in degrees we use the spherical law of cosines
// Cos(Degrees) = ( cos(a) * cos(b) ) + (sin(a) * sin(b) * cos(C))

		if ((Lat < 0) && (remote.Lat < 0))
		{
			a = Math.toRadians(90 + Lat);
			b = Math.toRadians(90 + remote.Lat);
		}
		else
		{
			a = Math.toRadians(90 - Lat);
			b = Math.toRadians(90 - remote.Lat);
		}
		// The longitude gap is folded to at most 180, so 170 and -170 give 20, not 340.
		C = Math.abs(Lon - remote.Lon);
		if (C > 180)
			C = 360 - C;
		return Math.toDegrees(Math.acos((Math.cos(a) * Math.cos(b)) + (Math.sin(a) * Math.sin(b) * Math.cos(Math.toRadians(C)))));
	}

	/**
	 * NumberFormat is not thread-safe, so each thread gets its own. Locale.US fixes '.' as the
	 * decimal mark, and grouping is off so no comma appears.
	 */
	private static final ThreadLocal<NumberFormat> latlonNF = ThreadLocal.withInitial(() -> {
						NumberFormat df = NumberFormat.getNumberInstance(Locale.US);
						df.setMinimumFractionDigits(2);
						df.setMaximumFractionDigits(2);
						df.setGroupingUsed(false);
						return df;
					});

	private static String formatLat(final Number latitude)
	{
		final NumberFormat nf = latlonNF.get();
		// Each thread's formatter serves both latitude and longitude, so the integer width is set
		// on every call.
		nf.setMaximumIntegerDigits(4);
		nf.setMinimumIntegerDigits(4);
		return nf.format(latitude);
	}
	
	private static String formatLon(final Number longitude)
	{
		final NumberFormat nf = latlonNF.get();
		nf.setMaximumIntegerDigits(5);
		nf.setMinimumIntegerDigits(5);
		return nf.format(longitude);
	}
	
	void toLatDDMMString(final char clatlon[], int ndx)
	{
		final StringBuilder tbuf;

		if (!isValid())
		{
			// An invalid position, including one with ambiguity 0, writes "    .  N". The array
			// must hold 8 chars from ndx.
			Arrays.fill(clatlon, ndx, ndx+7, ' ');
			clatlon[ndx + 4] = '.';
			clatlon[ndx + 7] = 'N';
			return;
		}
		// DDMM is built from the absolute value, so only the hemisphere letter carries the sign.
		// 35.5 formats as "3530.00" and 5.5 as "0530.00".
		tbuf = new StringBuilder(formatLat(convertDDToDDMM(Math.abs(Lat))));
		if (Lat < 0)
			tbuf.append('S');
		else
			tbuf.append('N');
// Fall-through blanks every digit covered by the ambiguity level
		switch(ambiguitySquare.ambiguity)
		{
		// The layout is "DDMM.mmN". Level 1 leaves only the tens of degrees, and level 5 blanks
		// only the last hundredth of a minute. The '.' at index 4 is never touched.
		case 1:
			tbuf.setCharAt(1, ' ');
		case 2:
			tbuf.setCharAt(2, ' ');
		case 3:
			tbuf.setCharAt(3, ' ');
		case 4:
			tbuf.setCharAt(5, ' ');
		case 5:
			tbuf.setCharAt(6, ' ');
		default:
		}
		tbuf.getChars(0, tbuf.length(), clatlon, ndx);
	}

	void toLongDDMMString(final char clatlon[], int ndx)
	{
		final StringBuilder tbuf;

		if (!isValid())
		{
			Arrays.fill(clatlon, ndx, ndx+8, ' ');
			clatlon[ndx + 5] = '.';
			clatlon[ndx + 8] = 'E';
			return;
		}
		// Three degree digits here, so 85.5 formats as "08530.00".
		tbuf = new StringBuilder(formatLon(convertDDToDDMM(Math.abs(Lon))));
		if (Lon < 0)
			tbuf.append('W');
		else
			tbuf.append('E');
// Fall-through blanks every digit covered by the ambiguity level
		switch(ambiguitySquare.ambiguity)
		{
		// The layout is "DDDMM.mmE", so each blanked index is one more than in the latitude case.
		case 1:
			tbuf.setCharAt(2, ' ');
		case 2:
			tbuf.setCharAt(3, ' ');
		case 3:
			tbuf.setCharAt(4, ' ');
		case 4:
			tbuf.setCharAt(6, ' ');
		case 5:
			tbuf.setCharAt(7, ' ');
		default:
		}
		tbuf.getChars(0, tbuf.length(), clatlon, ndx);
	}
}
