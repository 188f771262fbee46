/*
 * Holds a three-component float vector that its instance methods change in place. The static
 * helpers write into a caller-supplied out vector. The static approximations of asin and atan fold
 * the argument into 0..1, take 30-degree steps off with a tangent identity, apply a small rational
 * fit and add the steps back.
 */
package Coral.Math.Float;

public class crlV4{
	
	public float x, y, z;
	public final static crlV4 UP = new crlV4(0, 1, 0);
	
	public crlV4(){}
	
	public crlV4( float x, float y, float z ){
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public final void set( float x, float y, float z ){
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public final void set( crlV4 other ){
		x = other.x;
		y = other.y;
		z = other.z;
	}
	
	public final void add( float x, float y, float z ){
		this.x += x;
		this.y += y;
		this.z += z;
	}
	
	public final void add( crlV4 other ){
		x += other.x;
		y += other.y;
		z += other.z;
	}
	
	public final void subtract( crlV4 other ){
		x -= other.x;
		y -= other.y;
		z -= other.z;
	}
	
	public final void scale( float f ){
		x *= f;
		y *= f;
		z *= f;
	}
	
	/**
	 * A zero vector gives an infinite iLen and leaves x, y and z NaN.
	 */
	public final void normalize(){
		float iLen = 1f / (float)Math.sqrt(x*x + y*y + z*z);
		x *= iLen;
		y *= iLen;
		z *= iLen;
	}
	
	public final float length(){
		return (float)Math.sqrt(x*x + y*y + z*z);
	}
	
	public final float lengthSquared(){
		return x*x + y*y + z*z;
	}

	public final float lengthXY(){ return (float)Math.sqrt(x*x + y*y); }
	
	public static float distance( crlV4 v1, crlV4 v2 ){
		float x = v2.x - v1.x,
				y = v2.y - v1.y,
				z = v2.z - v1.z;
		
		return (float)Math.sqrt(x*x + y*y + z*z);
	}
	
	public static float distanceSquared( crlV4 v1, crlV4 v2 ){
		float x = v2.x - v1.x,
				y = v2.y - v1.y,
				z = v2.z - v1.z;
		
		return x*x + y*y + z*z;
	}
	
	public final static void sumOf( crlV4 out, crlV4 v1, crlV4 v2 ){
		out.x = v1.x + v2.x; out.y = v1.y + v2.y; out.z = v1.z + v2.z;
	}
	
	public final static void differenceOf( crlV4 out, crlV4 v1, crlV4 v2 ){
		out.x = v1.x - v2.x; out.y = v1.y - v2.y; out.z = v1.z - v2.z;
	}
	
	/**
	 * out must differ from v1 and v2: out.x is written before they are read again.
	 */
	public static void crossOf( crlV4 out, crlV4 v1, crlV4 v2 ){
		out.x = v1.y*v2.z - v1.z*v2.y;
		out.y = v1.z*v2.x - v1.x*v2.z;
		out.z = v1.x*v2.y - v1.y*v2.x;
	}

	// fast approximation of atan2
    public static float atan2( float y, float x ){
        // For |y/x| below 1 this uses r/(1+0.28r²), shifted by pi when x<0; otherwise it uses
        // pi/2−r/(r²+0.28), shifted by −pi when y<0. Example y=2, x=−1: r=−2, giving
        // 1.5708+2/4.28≈2.04.
        if( x != 0 ){
            float r = y/x;
            float abs_r = r < 0 ? -r : r;

            float angle;
            if( abs_r < 1f ){
                angle = r/(1f + 0.28f*r*r);
                if( x < 0 ){
                    if( y < 0 ) return angle - 3.1415927f;
                    return angle + 3.1415927f;
                }
                return angle;
            }

            angle = 1.5707963f - r/(r*r + 0.28f);
            if( y < 0 ) return angle - 3.1415927f;
            return angle;

        }else{
            if( y > 0 ) return 1.5707963f;
            else{
                if( y == 0 ) return 0f;
                else return -1.5707963f;
            }
        }
    }
	
	public static final float sign( float f ){
		return f < 0 ? -1 : 1;
	}
	
	public static final float clamp( float value, float min, float max ){
		return Math.min(Math.max(value,min),max);
	}
	
	public static float acos( float value ){
		float ret = asin(value);
		if( ret == Float.NaN ) return ret;

		// pi/2 minus asin, so NaN from an out-of-range value passes through.
		return 1.5707963f - ret;
	}
	
	public static float asin( float y ){
		float v = y;

		if(v < -1.0f)
			return Float.NaN;

		if(v > 1.0f)
			return Float.NaN;

		if(v == -1.0f)
			return -1.5707963f;

		if(v == 1.0f)
			return 1.5707963f;

		// asin(v) = atan(v / sqrt(1 - v*v))
		float u = v/(float)Math.sqrt(1.0f - v*v);

		int steps = 0;

		boolean neg = false;

		if(u < 0.0f){
			u = -u;
			neg = true;
		}

		// atan(u) = pi/2 − atan(1/u) folds u above 1 into 0..1; the flip below undoes it.
		boolean flip = false;
		if(u > 1.0f){
			flip = true;
			u = 1.0f/u;
		}

		// each step takes 30 degrees off the angle
		while(u > 0.2617994f){
			// At u=1 two steps give about 0.268, then −0.268, so the loop runs at most twice and
			// can leave u slightly negative.
			u = (u*1.7320508f - 1.0f)*(1.0f/(u + 1.7320508f));
			steps++;
		}

		float uu = u*u;

		float r = (0.5591371f/(uu + 1.4087812f) + 0.6031058f - uu*0.05160454f)*u;

		while(steps > 0){
			steps--;
			r += 0.5235988f;
		}

		if(flip)
			r = 1.5707963f - r;

		if(neg)
			return -r;

		return r;

	}
	
	/**
	 * When x<0, atan gets a non-negative ratio and theta is pi minus it, negated for y<0. Example
	 * y=1, x=−1: q=1 gives about 3pi/4.
	 */
	public static double atan2( double y, double x ){
		double theta = 0.0;

		if( x == 0.0 && y == 0.0 )
			return theta;

		if(x > 0){
			double q = y/x;

			theta = atan(q);
		}else if(x < 0){
			if(y < 0){
				double q = y/x;

				theta = -(Math.PI - atan(q));
			}else{
				double q = -y/x;

				theta = (Math.PI - atan(q));
			}
		}else if(y < 0)
			theta = -Math.PI/2;
		else
			theta = Math.PI/2;
        
		return theta;
	}
	
	/**
	 * Applies the same stepping as asin in double precision, to the tangent directly.
	 */
	public static double atan(double v){
		int steps = 0;

		double u = v;

		boolean neg = false;

		if(u < 0.0){
			u = -u;
			neg = true;
		}

		boolean flip = false;
		if(u > 1.0){
			flip = true;
			u = 1.0/u;
		}

		// each step takes 30 degrees off the angle
		while(u > 0.2617993877991494){
			steps++;
			u = (u*1.7320508075688772 - 1.0)*(1.0/(u + 1.7320508075688772));
		}

		double uu = u*u;

		double r = (0.55913709/(uu + 1.4087812) + 0.60310579 - uu*0.05160454)*u;

		while(steps > 0){
			steps--;
			r += 0.5235987755982988;
		}

		if(flip)
			r = 1.5707963267948966 - r;

		if(neg)
			r = -r;

		return r;
	}
}
