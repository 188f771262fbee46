/*
 * Holds a 4x4 float matrix in which entry mAB multiplies input component A into output component
 * B, so m30, m31 and m32 carry the translation. translate and rotate fold a translation or
 * rotation into the matrix in place, and invert replaces it with its inverse. set and toArray copy
 * through a 16-float array in m00, m10, m20, m30, m01… order, which is also the layout setBasis
 * fills. The static scratch objects are shared by every instance and by setBasis.
 */
package Coral.Math.Float;

public class crlM44 {
	
	public float m00, m10, m20, m30, m01, m11, m21, m31, m02, m12, m22, m32, m03, m13, m23, m33;
	
	/**
	 * rotate parks new entries in scratchMatrix and setBasis reuses the three vectors, so each
	 * call overwrites whatever the previous call left there.
	 */
	private final static crlM44 scratchMatrix = new crlM44();
	private final static crlV4 scratchC = new crlV4();
	private final static crlV4 scratchA = new crlV4(), scratchB = new crlV4();
	
	public crlM44(){
		setIdentity();
	}
	
	public final void setIdentity(){
		m00 = 1;
		m10 = 0;
		m20 = 0;
		m30 = 0;
		m01 = 0;
		m11 = 1;
		m21 = 0;
		m31 = 0;
		m02 = 0;
		m12 = 0;
		m22 = 1;
		m32 = 0;
		m03 = 0;
		m13 = 0;
		m23 = 0;
		m33 = 1;
	}
	
	public final void set( crlM44 other ){
		m00 = other.m00;    m10 = other.m10;    m20 = other.m20;    m30 = other.m30;
		m01 = other.m01;    m11 = other.m11;    m21 = other.m21;    m31 = other.m31;
		m02 = other.m02;    m12 = other.m12;    m22 = other.m22;    m32 = other.m32;
		m03 = other.m03;    m13 = other.m13;    m23 = other.m23;    m33 = other.m33;
	}
	
	/**
	 * Reads in the same order toArray writes, so set(a) after toArray(a) restores the matrix; a
	 * short array throws ArrayIndexOutOfBoundsException after the earlier fields are already
	 * assigned.
	 */
	public final void set( float[] values ){
		m00 = values[0];    m10 = values[1];    m20 = values[2];    m30 = values[3];
		m01 = values[4];    m11 = values[5];    m21 = values[6];    m31 = values[7];
		m02 = values[8];    m12 = values[9];    m22 = values[10];   m32 = values[11];
		m03 = values[12];   m13 = values[13];   m23 = values[14];   m33 = values[15];
	}
	
	public final void toArray( float[] values ){
		values[0] = m00;    values[1] = m10;    values[2] = m20;    values[3] = m30;
		values[4] = m01;    values[5] = m11;    values[6] = m21;    values[7] = m31;
		values[8] = m02;    values[9] = m12;    values[10] = m22;   values[11] = m32;
		values[12] = m03;   values[13] = m13;   values[14] = m23;   values[15] = m33;
	}
	
	/**
	 * Applies the offset before the existing transform by running it through the upper 3x3; from
	 * identity, translate(2,3,4) gives m30=2, m31=3, m32=4. The w outputs are then forced to
	 * 0,0,0,1.
	 */
	public final void translate( float x, float y, float z ){
		m30 += x*m00 + y*m10 + z*m20;
		m31 += x*m01 + y*m11 + z*m21;
		m32 += x*m02 + y*m12 + z*m22;
		m23 = m13 = m03 = 0;
		m33 = 1;
	}
	
	public final void rotate( float  angle, float ax, float ay, float az ){
		// degrees to radians
		float rads = angle*0.017453294f;
		float sin = (float)Math.sin(rads), cos = (float)Math.cos(rads);
		float invZ = 1f-cos;
		
		// These axis-angle terms form a pure rotation only for a unit-length axis; nothing here
		// normalizes ax, ay, az.
		float r00 = ax*ax*invZ+cos,  r01 = ax*ay*invZ+az*sin, r02 = ax*az*invZ-ay*sin;
		float r10 = ax*ay*invZ-az*sin,  r11 = ay*ay*invZ+cos, r12 = ay*az*invZ+ax*sin;
		float r20 = ax*az*invZ+ay*sin,  r21 = ay*az*invZ-ax*sin, r22 = az*az*invZ+cos;
		
		// New m00 and m10 wait in scratchMatrix because the next line still needs the old m00 and
		// m10 for m20; each later pair of rows follows the same pattern.
		scratchMatrix.m00 = r00*m00 + r01*m10 + r02*m20; scratchMatrix.m10 = r10*m00 + r11*m10 + r12*m20;
		m20 = r22*m20 + (r20*m00 + r21*m10);
		
		scratchMatrix.m01 = r00*m01 + r01*m11 + r02*m21; scratchMatrix.m11 = r10*m01 + r11*m11 + r12*m21;
		m21 = r22*m21 + (r20*m01 + r21*m11);
		
		scratchMatrix.m02 = r00*m02 + r01*m12 + r02*m22; scratchMatrix.m12 = r10*m02 + r11*m12 + r12*m22;
		m22 = r22*m22 + (r20*m02 + r21*m12);
		
		m00 = scratchMatrix.m00;
		m10 = scratchMatrix.m10;
		
		m01 = scratchMatrix.m01;
		m11 = scratchMatrix.m11;
		
		m02 = scratchMatrix.m02;
		m12 = scratchMatrix.m12;
		
		m23 = m13 = m03 = 0;
		m33 = 1;
	}
	
	/**
	 * Inverts by cofactors: each f value is a 3x3 cofactor built from the pair products, and the
	 * result is written transposed (f10 into m01). All cofactors exist before any field changes,
	 * which is what lets the inversion run in place.
	 */
	public final void invert(){
		// pair products of the lower two rows
		float p2233 = m22*m33, p2332 = m23*m32, p2133 = m21*m33, p2331 = m23*m31;
		float p2132 = m21*m32, p2231 = m22*m31, p2033 = m20*m33, p2330 = m23*m30;
		float p2032 = m20*m32, p2230 = m22*m30, p2031 = m20*m31, p2130 = m21*m30;

		float f00 = p2233*m11 + p2331*m12 + p2132*m13 - (p2332*m11 + p2133*m12 + p2231*m13);
		float f01 = p2332*m10 + p2033*m12 + p2230*m13 - (p2233*m10 + p2330*m12 + p2032*m13);
		float f02 = p2133*m10 + p2330*m11 + p2031*m13 - (p2331*m10 + p2033*m11 + p2130*m13);
		float f03 = p2231*m10 + p2032*m11 + p2130*m12 - (p2132*m10 + p2230*m11 + p2031*m12);

		float f10 = p2332*m01 + p2133*m02 + p2231*m03 - (p2233*m01 + p2331*m02 + p2132*m03);
		float f11 = p2233*m00 + p2330*m02 + p2032*m03 - (p2332*m00 + p2033*m02 + p2230*m03);
		float f12 = p2331*m00 + p2033*m01 + p2130*m03 - (p2133*m00 + p2330*m01 + p2031*m03);
		float f13 = p2132*m00 + p2230*m01 + p2031*m02 - (p2231*m00 + p2032*m01 + p2130*m02);

		// pair products of the upper two rows
		float p0213 = m02*m13, p0312 = m03*m12, p0113 = m01*m13, p0311 = m03*m11;
		float p0112 = m01*m12, p0211 = m02*m11, p0013 = m00*m13, p0310 = m03*m10;
		float p0012 = m00*m12, p0210 = m02*m10, p0011 = m00*m11, p0110 = m01*m10;

		float f20 = p0213*m31 + p0311*m32 + p0112*m33 - (p0312*m31 + p0113*m32 + p0211*m33);
		float f21 = p0312*m30 + p0013*m32 + p0210*m33 - (p0213*m30 + p0310*m32 + p0012*m33);
		float f22 = p0113*m30 + p0310*m31 + p0011*m33 - (p0311*m30 + p0013*m31 + p0110*m33);
		float f23 = p0211*m30 + p0012*m31 + p0110*m32 - (p0112*m30 + p0210*m31 + p0011*m32);

		float f30 = p0113*m22 + p0211*m23 + p0312*m21 - (p0112*m23 + p0213*m21 + p0311*m22);
		float f31 = p0012*m23 + p0213*m20 + p0310*m22 - (p0013*m22 + p0210*m23 + p0312*m20);
		float f32 = p0013*m21 + p0110*m23 + p0311*m20 - (p0011*m23 + p0113*m20 + p0310*m21);
		float f33 = p0011*m22 + p0112*m20 + p0210*m21 - (p0012*m21 + p0110*m22 + p0211*m20);

		// A singular matrix makes this sum zero, so iDet becomes infinite and the entries turn
		// infinite or NaN.
		float iDet = 1f / (
				m00*f00 +
				m01*f01 +
				m02*f02 +
				m03*f03
		);

		m00 = iDet*f00;
		m01 = iDet*f10;
		m02 = iDet*f20;
		m03 = iDet*f30;

		m10 = iDet*f01;
		m11 = iDet*f11;
		m12 = iDet*f21;
		m13 = iDet*f31;

		m20 = iDet*f02;
		m21 = iDet*f12;
		m22 = iDet*f22;
		m23 = iDet*f32;

		m30 = iDet*f03;
		m31 = iDet*f13;
		m32 = iDet*f23;
		m33 = f33*iDet;
	}

	/**
	 * Transforms packed x,y,z,w groups in place, treating w as 1 and overwriting it. Example:
	 * identity translated by (2,3,4) turns 1,1,1,w into 3,4,5,1. A trailing group shorter than 4
	 * throws.
	 */
	public final void translateVector( float[] points ){
		
		int size = points.length;
		for ( int i = 0; i < size; i += 4 ){
			
			float x = points[i],
					y = points[i + 1],
					z = points[i + 2];
			
			points[i] = x*m00 + y*m10 + z*m20 + m30;
			points[i + 1] = x*m01 + y*m11 + z*m21 + m31;
			points[i + 2] = x*m02 + y*m12 + z*m22 + m32;
			points[i + 3] = x*m03 + y*m13 + z*m23 + m33;
		}
	}

	/**
	 * The normalized position−forward goes to m20..m22, and up crossed with it, normalized, to
	 * m00..m02. Their cross product fills m10..m12 and is unit length because both inputs are
	 * perpendicular unit vectors. Equal position and forward, or up parallel to the difference,
	 * yields NaN.
	 */
	public static void setBasis(float[] matrix, crlV4 position, crlV4 forward, crlV4 up ){
		
		crlV4.differenceOf( scratchC, position, forward );
		scratchC.normalize();
		
		matrix[2] = scratchC.x;    matrix[6] = scratchC.y;     matrix[10] = scratchC.z;     matrix[14] = 0;
		
		crlV4.crossOf( scratchA, up, scratchC );
		scratchA.normalize();
		
		matrix[0] = scratchA.x;    matrix[4] = scratchA.y;     matrix[8] = scratchA.z;      matrix[12] = 0;
		
		crlV4.crossOf( scratchB, scratchC, scratchA );
		
		matrix[1] = scratchB.x;    matrix[5] = scratchB.y;     matrix[9] = scratchB.z;      matrix[13] = 0;
		matrix[3] = position.x;    matrix[7] = position.y;     matrix[11] = position.z;      matrix[15] = 1;
	}
}
