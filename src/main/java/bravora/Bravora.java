/*
 * Runs a reverse-communication constrained optimizer, where subclasses supply the objective, the
 * constraints and their gradients. optimize copies and clamps the start point and sizes the work
 * arrays. It then loops on bravora.impl.Bravora.bravora, whose mode result asks for function
 * values (1), gradients (-1) or ends the run. Constraint values are packed into c and constraint
 * gradients into the column-major array a, equality rows first. Settings must be in place before
 * optimize, and results are read afterwards through getX and getY.
 */
package bravora;

import java.util.Arrays;

import org.netlib.util.doubleW;
import org.netlib.util.intW;

/**
 * Driver for the BRAVORA optimizer: subclasses supply the objective, the
 * constraints and their gradients.
 */
public abstract class Bravora {
    
    // optimization parameters
    private int iter = 100;
    /**
     * Passed to the solver as its accuracy through accW.
     */
    private double tol = 1.0e-6;
    private int outputLevel = 0;
    
    // input parameters
    private double[] x;
    /**
     * x0 belongs to the caller; optimize works on a fresh copy in x, so the caller's starting
     * array is not written by this class.
     */
    private double[] x0;
    private double y;
    
    // bounds
    private double[] xu; // upper
    /**
     * When null or empty, optimize replaces these with arrays filled with -1e12 or 1e12 and keeps
     * them in the fields, so later runs reuse those defaults.
     */
    private double[] xl; // lower
    
    // constraints
    private int meq;
    /**
     * The total m = meq + mieq sizes the constraint arrays, and equality rows always come before
     * inequality rows.
     */
    private int mieq;
    
    // exit parameters
    private static final String[] EXIT_MODES = {
                                             "Gradient evaluation required (g & a)",
                                             "Optimization terminated successfully.",
                                             "Function evaluation required (f & c)",
                                             "More equality constraints than independent variables",
                                             "More than 3*n iterations in LSQ subproblem",
                                             "Inequality constraints incompatible",
                                             "Singular matrix E in LSQ subproblem",
                                             "Singular matrix C in LSQ subproblem",
                                             "Rank-deficient equality constraint subproblem HFTI",
                                             "Positive directional derivative for linesearch",
                                             "Iteration limit exceeded"
                                             };
    
    // constructor
    public Bravora() {
    }
    
    /**
     * With the no-argument constructor, x0 stays null, and optimize throws until setX0 or
     * initialize supplies it.
     */
    public Bravora(int iter,
                 double tol,
                 int meq, 
                 int mieq,
                 double[] x0,
                 double[] xl,
                 double[] xu) {
        initialize(iter,tol,meq,mieq,x0,xl,xu);
    }
    
    
    // parameters
    
    public void initialize(int iter,
                           double tol,
                           int meq, 
                           int mieq,
                           double[] x0,
                           double[] xl,
                           double[] xu) {
        // Stores the array references as given, without copying; outputLevel is left unchanged.
        this.iter = iter;
        this.tol = tol;
        this.x0 = x0;
        this.xl = xl;
        this.xu = xu;
        this.meq = meq;
        this.mieq = mieq;
    }
    
    public int getMaxIter() {
        return iter;
    }
    
    public void setMaxIter(int iter) {
        this.iter = iter;
    }
    
    public double getTol() {
        return tol;
    }
    
    public void setTol(double tol) {
        this.tol = tol;
    }
    
    public int getNumberEqualityConstraint() {
        return meq;
    }
    
    public void setNumberEqualityConstraint(int meq) {
        this.meq = meq;
    }
    
    public int getNumberInequalityConstraint() {
        return mieq;
    }
    
    public void setNumberInequalityConstraint(int mieq) {
        this.mieq = mieq;
    }
    
    public int getOutputLevel() {
        return outputLevel;
    }
    
    public void setOuputLevel(int level) {
        this.outputLevel = level;
    }
    
    /**
     * Null before the first optimize call; afterwards it is the array optimize allocated and
     * passed to the solver.
     */
    public double[] getX() {
        return x;
    }
    
    /**
     * The objective value from the most recent call to f, not recomputed at the end.
     */
    public double getY() {
        return y;
    }
    
    public double[] getX0() {
        return x0;
    }
    
    public void setX0(double[] x0) {
        this.x0 = x0;
    }
    
    public double[] getXu() {
        return xu;
    }
    
    public void setXu(double[] xu) {
        this.xu = xu;
    }

    public double[] getXl() {
        return xl;
    }
    
    public void setXl(double[] xl) {
        this.xl = xl;
    }
    
    
    
    
    // implement these in your main class
    //------------------------------------
    
    /**
     * objective f(x)
     */
    public abstract double f(double[] x);
    
    /**
     * gradient of f at x
     */
    public abstract double[] fprime(double[] x);
    
    /**
     * array of eq constraints at x
     */
    public abstract double[] f_eqcons(double[] x);
    
    /**
     * array of gradient of each eq constraint at x
     * (each row corresponding to a constraint gradient )
     */
    public abstract double[][] fprime_eqcons(double[] x);
    
    /**
     * array of ineq constraints at x
     */
    public abstract double[] f_ieqcons(double[] x);
    
    /**
     * array of gradient of each ineq constraint at x
     * (each row corresponding to a constraint gradient )
     */
    public abstract double[][] fprime_ieqcons(double[] x);
    //------------------------------------
    
    
    
    /**
     * run BRAVORA
     */
    public void optimize() throws Exception{
    	
    	if(x0 == null || x0.length == 0) {
    		throw new IllegalArgumentException("BRAVORA Error:  len(x0)!=0");
    	}
    	
    	this.x = new double[x0.length];
    	System.arraycopy(x0, 0, this.x, 0, x0.length);
    	
        int m = meq + mieq;
        // Keeps la at least 1, so c and a are non-empty even when there are no constraints.
        int la = Math.max(m, 1);
        int n = x.length;
        int n1 = n + 1;
        int mineq = m - meq + n1 + n1;
        // Workspace size as a function of n, m and meq; e.g. n=2, meq=1, mieq=1 gives m=2, n1=3,
        // mineq=7, and len_w=44+27+14+20+2+3+3+4+6+9+1=133 with len_jw=7.
        int len_w = (3*n1+m)*(n1+1) + (n1-meq+1)*(mineq+2)+ 2*mineq + (n1+mineq)*(n1-meq) + 2*meq + n1 +((n+1)*n)/2 + 2*m + 3*n + 3*n1 + 1;
        int len_jw = mineq;
        
        // working arrays
        double[] w = new double[len_w];
        int[] jw = new int[len_jw];
        
        // default missing bounds, otherwise check their lengths
        if(xl == null || xl.length == 0) {
        	xl = new double[n];
            Arrays.fill(xl, -1e12);
        } else if(xl.length!=n){
            throw new IllegalArgumentException("BRAVORA Error:  len(lowerBounds) != len(x0)");
        } 
        if(xu == null || xu.length == 0) {
            xu = new double[n];
            Arrays.fill(xu, 1e12);
        } else if(xu.length!=n){
            throw new IllegalArgumentException("BRAVORA Error:  len(upperBounds) != len(x0)");
        }
        for(int i=0;i<n;i++){
        	if(xl[i]>xu[i]) throw new IllegalArgumentException("BRAVORA Error: lb > ub for index "+i);
        	// Clamps each start coordinate into [xl[i], xu[i]], e.g. 5 with bounds [0,2] becomes
        	// 2.
        	x[i] = Math.min(xu[i], Math.max(xl[i], x[i])); // start within the bounds
        }
        
        // general
        intW mode = new intW(0);
        // On entry this holds the iteration limit; the solver's updated value is compared with
        // majiter_prev to detect a new major iteration.
        intW majiter = new intW(iter);
        doubleW accW = new doubleW(tol);
        int majiter_prev = 0;
        int feval = 0;
        int gval = 0;
        if(outputLevel>=2) System.out.println("NIT FC OBJFUN GNORM");
        
        
        // saved arrays
        double[] c = new double[la];
        // Laid out as n+1 columns of la rows; only the first n columns are filled below.
        double[] a = new double[la*(n+1)];
        double[] g = new double[(n+1)];
        
        // main run loop
        do {
            if(mode.val==0 || mode.val==1){ // func eval
                this.y = f(x);
                feval++;
                double[] c_eq = f_eqcons(x);
                double[] c_ieq = f_ieqcons(x);
                // save arrays
                if(m>0){
                    if(meq>0 && mieq==0){
                        // With only one kind of constraint, c becomes the subclass's returned
                        // array itself, so that array's length is what the solver sees.
                        c = c_eq;
                    } 
                    if(meq==0 && mieq>0){
                        c = c_ieq;
                    }
                    if(meq>0 && mieq>0){
                        // Equality values fill c[0..meq-1] and inequality values follow at offset
                        // c_eq.length.
                        System.arraycopy(c_eq, 0, c, 0, c_eq.length);
                        System.arraycopy(c_ieq, 0, c, c_eq.length, c_ieq.length);
                    }
                }
            }
            if(mode.val==0 || mode.val==-1){ // gradient eval
                double[] fg = fprime(x);
                gval++;
                System.arraycopy(fg, 0, g, 0, fg.length);
                double[][] a_eq = fprime_eqcons(x);
                double[][] a_ieq = fprime_ieqcons(x);
                // save arrays
                if(m>0){
                    // Entry (row i, variable j) goes to a[j*la+i]; k carries on past meq so
                    // inequality rows follow, e.g. meq=1, mieq=1, la=2 puts column j=1 at a[2] and
                    // a[3].
                    for(int j=0;j<n;j++){
                        int k=0;
                        for(int i=0;i<meq;i++,k++){
                            a[j*la+i] = a_eq[i][j];
                        }
                        for(int i=0;i<mieq;i++,k++){
                            a[j*la+k] = a_ieq[i][j];
                        }
                    }
                }
            }
            
            // call actual bravora
            bravora.impl.Bravora.bravora(m, meq, la, n, x, 0, xl, 0, xu, 0, y, c, 0, g, 0, a, 0, 
                    accW, majiter, mode, w, 0, len_w, 
                    jw, 0, len_jw); 
            // Prints a progress line only when the solver's major iteration count has risen since
            // the last evaluation round.
            if(outputLevel>=2 && (majiter.val > majiter_prev)) {
                // if major iteration has incremented we can print some info
                System.out.printf("%5d %5d %16.6E %16.6E\n",majiter.val,feval,y,norm(g));
            }
            
            // Mode 1 or -1 means the solver needs more evaluations; any other mode ends the loop.
            if(Math.abs(mode.val) != 1) {
                break; // done!
            } else {
                majiter_prev = majiter.val;
            }
            
        } while(true);
        
        // return output
        if(outputLevel>=1) {
            System.out.println(
                    "    (Exit mode " + mode.val + ")" + "\n" +
                    "            Current function value: " + y + "\n" +
                    "            Iterations: " + majiter.val + "\n" +
                    "            Function evaluations: " + feval + "\n" +
                    "            Gradient evaluations: " + gval
            );
        }
        // Messages are indexed by mode+1, so mode -1 maps to entry 0 and mode 9 maps to "Iteration
        // limit exceeded"; mode 0 is the only exit without an exception.
        if(mode.val!=0) {
            // things did not go well
            throw new Exception(EXIT_MODES[mode.val+1]);
        }
    }
    
    /**
     * Euclidean norm over every entry of the array, including the extra (n+1)th slot of g.
     */
    private double norm(double[] x) {
        double r = 0;
        for(int i=0;i<x.length;i++) {
            r += x[i]*x[i];
        }
        return Math.sqrt(r);
    }
}
