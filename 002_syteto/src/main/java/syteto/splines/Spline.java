package syteto.splines;

/**
 * Natural cubic spline through n points (x[i],y[i]), with the x values in ascending order.
 * The second derivative is zero at both ends. CalcValue returns the spline's value at x;
 * outside the points the end pieces are continued.
 */
public class Spline
{

  private float[] x;
  private float[] y;
  private int n;
  private double[] y2;   // second derivatives at the points

  public Spline(float[] x,float[] y,int n)
  {
    this.x = x;
    this.y = y;
    this.n = n;
    y2 = new double[n];
    // Below three points all second derivatives stay zero, which gives straight lines between the
    // points.
    if (n < 3)
      return;

    // tridiagonal system for the second derivatives, solved by forward elimination
    double[] u = new double[n];
    for (int i=1;i<n-1;i++)
    {
      double sig = (x[i]-x[i-1]) / (x[i+1]-x[i-1]);
      double p = sig*y2[i-1] + 2.0;
      y2[i] = (sig-1.0) / p;
      u[i] = (y[i+1]-y[i])/(x[i+1]-x[i]) - (y[i]-y[i-1])/(x[i]-x[i-1]);
      u[i] = (6.0*u[i]/(x[i+1]-x[i-1]) - sig*u[i-1]) / p;
    }
    y2[n-1] = 0.0;
    // y2[0] comes out 0 because y2[0] and u[0] are never set, which keeps the natural end.
    for (int k=n-2;k>=0;k--)
      y2[k] = y2[k]*y2[k+1] + u[k];
  }

  public float CalcValue(int xValue)
  {
    if (n < 2)
      return (n == 1) ? y[0] : 0.0F;

    // find the piece [x[lo],x[hi]] that holds xValue
    int lo = 0;
    int hi = n-1;
    while (hi-lo > 1)
    {
      int k = (hi+lo) >> 1;
      if (x[k] > xValue)
        hi = k;
      else
        lo = k;
    }
    double h = x[hi]-x[lo];
    if (h == 0.0)
      return y[lo];
    // For x[lo]=0, x[hi]=10 and xValue=4: a=0.6 and b=0.4.
    double a = (x[hi]-xValue) / h;
    double b = (xValue-x[lo]) / h;
    return (float)(a*y[lo] + b*y[hi] + ((a*a*a-a)*y2[lo] + (b*b*b-b)*y2[hi])*(h*h)/6.0);
  }
}
