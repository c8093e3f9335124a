package bravora.impl;

import java.util.Arrays;

import org.netlib.blas.Ddot;
import org.netlib.blas.Dgemv;
import org.netlib.blas.Dnrm2;
import org.netlib.blas.Dsymv;
import org.netlib.blas.Dsyr;
import org.netlib.blas.Dtrsv;
import org.netlib.lapack.Dgels;
import org.netlib.lapack.Dpotrf;
import org.netlib.util.doubleW;
import org.netlib.util.intW;

/**
 * Sequential quadratic programming by reverse communication: minimizes f(x) subject to
 * c_i(x) = 0 (i < meq), c_i(x) >= 0 (meq <= i < m) and xl <= x <= xu. The caller evaluates
 * f and c when mode comes back 1, g and a when it comes back -1; 0 is success, 2..9 failure.
 */
public class Bravora {

    /**
     * a is column-major with leading dimension la, so a[j*la + i] holds dc_i/dx_j. w needs n*n +
     * 3n + 2m + 5 entries from _w_offset.
     */
    public static void bravora(int m, int meq, int la, int n, double[] x, int _x_offset, double[] xl, int _xl_offset,
            double[] xu, int _xu_offset, double f, double[] c, int _c_offset, double[] g, int _g_offset, double[] a,
            int _a_offset, doubleW acc, intW iter, intW mode, double[] w, int _w_offset, int l_w, int[] jw,
            int _jw_offset, int l_jw) {
        // workspace: upper triangle of the quasi-Newton matrix B, start point x0 and direction d of the
        // line search, gradient of the Lagrangian at x0, multipliers, penalty weights, then the
        // iteration limit, alpha, merit and its directional derivative at x0, and f at x0
        int iB = _w_offset, iX0 = iB + n * n, iD = iX0 + n, iGL = iD + n, iLam = iGL + n, iRho = iLam + m, iS = iRho + m;
        double eps = Math.abs(acc.val);
        if (mode.val == 0) {
            if (meq > n) {
                mode.val = 2;
                return;
            }
            // On entry with mode 0, iter holds the iteration limit; it is kept here because iter
            // then counts iterations.
            w[iS] = iter.val;
            iter.val = 0;
            identity(w, iB, n);
            Arrays.fill(w, iRho, iRho + m, 0);
        } else if (mode.val == 1) { // line search
            double alpha = w[iS + 1];
            // Armijo test on the merit function. Alpha halves down to a floor of 0.1 (1, 0.5,
            // 0.25, 0.125, 0.1), after which the step is accepted anyway.
            if (merit(m, meq, f, c, _c_offset, w, iRho) > w[iS + 2] + 0.1 * alpha * w[iS + 3] && alpha > 0.1) {
                w[iS + 1] = alpha = Math.max(0.1, alpha / 2);
                for (int j = 0; j < n; j++) x[_x_offset + j] = w[iX0 + j] + alpha * w[iD + j];
                return;
            }
            boolean done = Math.abs(f - w[iS + 4]) < eps || alpha * Dnrm2.dnrm2(n, w, iD, 1) < eps;
            // Merit with f = 0 and unit weights is the total constraint violation.
            mode.val = done && merit(m, meq, 0, c, _c_offset, null, 0) < eps ? 0 : -1;
            return;
        } else { // Powell's damped BFGS update with s = x - x0, y = change of the Lagrangian's gradient
            double[] s = new double[n], y = new double[n], bs = new double[n];
            System.arraycopy(g, _g_offset, y, 0, n);
            // y starts as g - A'lam, the Lagrangian's gradient at x with the multipliers from x0.
            Dgemv.dgemv("T", m, n, -1, a, _a_offset, la, w, iLam, 1, 1, y, 0, 1);
            for (int j = 0; j < n; j++) {
                s[j] = x[_x_offset + j] - w[iX0 + j];
                y[j] -= w[iGL + j];
            }
            Dsymv.dsymv("U", n, 1, w, iB, n, s, 0, 1, 0, bs, 0, 1);
            double sbs = Ddot.ddot(n, s, 0, 1, bs, 0, 1), sy = Ddot.ddot(n, s, 0, 1, y, 0, 1);
            // Damping keeps s'y >= 0.2 s'Bs so B stays positive definite; sbs = 1 and sy = -1 give
            // theta = 0.4 and s'y = 0.2.
            if (sy < 0.2 * sbs) {
                double theta = 0.8 * sbs / (sbs - sy);
                for (int j = 0; j < n; j++) y[j] = theta * y[j] + (1 - theta) * bs[j];
                sy = 0.2 * sbs;
            }
            Dsyr.dsyr("U", n, 1 / sy, y, 0, 1, w, iB, n);
            Dsyr.dsyr("U", n, -1 / sbs, bs, 0, 1, w, iB, n);
        }

        // next major iteration
        if (iter.val >= w[iS]) {
            mode.val = 9;
            return;
        }
        iter.val++;
        w[iS + 4] = f;
        System.arraycopy(x, _x_offset, w, iX0, n);
        // mr rows: m constraints, meq negated equality copies, then n lower and n upper bounds; n
        // = 2, m = 2, meq = 1 gives 7.
        int n1 = n + 1, mr = m + meq + 2 * n;
        // A direction that is not descent resets B to the identity; the sixth such direction
        // returns mode 8.
        for (int reset = 0;; reset++) {
            // B = R'R; du = -B^-1 g is the step without constraints
            double[] r = Arrays.copyOfRange(w, iB, iB + n * n), du = new double[n];
            Dpotrf.dpotrf("U", n, r, 0, n, new intW(0));
            for (int j = 0; j < n; j++) du[j] = -g[_g_offset + j];
            Dtrsv.dtrsv("U", "T", "N", n, r, 0, n, du, 0, 1);
            Dtrsv.dtrsv("U", "N", "N", n, r, 0, n, du, 0, 1);
            // rows e'd >= h of the subproblem (the constraints, the equalities again negated, the lower
            // and upper bounds), as least-distance rows in u = R d + R^-T g: columns [R^-T e; h - e'du]
            double[] e = new double[n1 * mr];
            for (int k = 0; k < mr; k++) {
                int o = k * n1, b = k - m - meq;
                double sign = k < m || (b >= 0 && b < n) ? 1 : -1, h;
                if (b < 0) {
                    int i = k < m ? k : k - m;
                    for (int j = 0; j < n; j++) e[o + j] = sign * a[_a_offset + j * la + i];
                    h = -sign * c[_c_offset + i];
                } else {
                    int j = b % n;
                    e[o + j] = sign;
                    h = sign * ((b < n ? xl[_xl_offset + j] : xu[_xu_offset + j]) - x[_x_offset + j]);
                }
                // This must read e before the in-place R^-T solve below, which touches only the
                // first n entries.
                e[o + n] = h - Ddot.ddot(n, e, o, 1, du, 0, 1);
                Dtrsv.dtrsv("U", "T", "N", n, r, 0, n, e, o, 1);
            }
            // least distance through its dual: NNLS on e with right side (0,...,0,1)
            double[] z = new double[mr], res = new double[n1];
            if (!nnls(e, n1, mr, z, res)) {
                mode.val = 3;
                return;
            }
            // A zero residual means no u meets all rows.
            if (Dnrm2.dnrm2(n1, res, 0, 1) < 1e-12) {
                mode.val = 4;
                return;
            }
            // u = -res[0..n-1] / res[n], then d = du + R^-1 u.
            for (int j = 0; j < n; j++) w[iD + j] = -res[j] / res[n];
            Dtrsv.dtrsv("U", "N", "N", n, r, 0, n, w, iD, 1);
            for (int j = 0; j < n; j++) w[iD + j] += du[j];
            for (int i = 0; i < m; i++) {
                // The two rows of an equality contribute with opposite signs.
                double lam = (z[i] - (i < meq ? z[m + i] : 0)) / -res[n];
                w[iLam + i] = lam;
                // Weights never drop below |lam| and otherwise halve the gap; an old weight of 4
                // with lam 1 gives 2.5.
                w[iRho + i] = Math.max(Math.abs(lam), (w[iRho + i] + Math.abs(lam)) / 2);
            }
            System.arraycopy(g, _g_offset, w, iGL, n);
            Dgemv.dgemv("T", m, n, -1, a, _a_offset, la, w, iLam, 1, 1, w, iGL, 1);
            // merit function at x0 and its directional derivative along d
            w[iS + 2] = merit(m, meq, f, c, _c_offset, w, iRho);
            // Along d the linearized violation falls to zero, so the weighted violation w[iS+2] -
            // f enters with a minus sign.
            w[iS + 3] = Ddot.ddot(n, g, _g_offset, 1, w, iD, 1) - (w[iS + 2] - f);
            if (Math.abs(w[iS + 3]) < eps && merit(m, meq, 0, c, _c_offset, null, 0) < eps) {
                mode.val = 0;
                return;
            }
            if (w[iS + 3] < 0) break;
            if (reset == 5) {
                mode.val = 8;
                return;
            }
            identity(w, iB, n);
        }
        w[iS + 1] = 1;
        // Full step first; mode 1 asks the caller for f and c at this x.
        for (int j = 0; j < n; j++) x[_x_offset + j] = w[iX0 + j] + w[iD + j];
        mode.val = 1;
    }

    /**
     * f plus each constraint's violation weighted by w[k+i], or by 1 when w is null
     */
    private static double merit(int m, int meq, double f, double[] c, int co, double[] w, int k) {
        for (int i = 0; i < m; i++) {
            // Equalities count |c|, inequalities only negative c; c = {0.5, -2} with meq = 1 adds
            // 2.5.
            f += (w == null ? 1 : w[k + i]) * (i < meq ? Math.abs(c[co + i]) : Math.max(0, -c[co + i]));
        }
        return f;
    }

    private static void identity(double[] w, int o, int n) {
        Arrays.fill(w, o, o + n * n, 0);
        // Diagonal stride is n+1 in column-major storage; n = 3 gives 0, 4, 8.
        for (int j = 0; j < n; j++) w[o + j * (n + 1)] = 1;
    }

    /**
     * Lawson & Hanson's NNLS: minimizes |E z - (0,...,0,1)| over z >= 0, E column-major mr x nc,
     * leaving the residual E z - (0,...,0,1) in res; false when not done within 3*nc iterations.
     */
    private static boolean nnls(double[] e, int mr, int nc, double[] z, double[] res) {
        boolean[] p = new boolean[nc];
        for (int it = 0;; it++) {
            // residual and the dual vector -E'res; the passive set takes its largest positive entry
            Arrays.fill(res, 0);
            res[mr - 1] = -1;
            for (int j = 0; j < nc; j++) {
                for (int i = 0; i < mr; i++) res[i] += e[j * mr + i] * z[j];
            }
            int t = -1;
            double max = 0;
            for (int j = 0; j < nc; j++) {
                // relative to the column's length: a column in the span of the passive ones has ~0
                double dual = -Ddot.ddot(mr, e, j * mr, 1, res, 0, 1) / Dnrm2.dnrm2(mr, e, j * mr, 1);
                if (!p[j] && dual > Math.max(max, 1e-10)) {
                    max = dual;
                    t = j;
                }
            }
            if (t < 0) return true;
            // Checked after the optimality test, so a finished solution is still reported.
            if (it >= 3 * nc) return false;
            p[t] = true;
            for (double alpha = 0; alpha < 1;) {
                // least squares on the passive columns, then step towards it while z stays >= 0
                int np = 0;
                // dgels needs ldb >= max(mr, np); s returns the solution in its first np entries.
                double[] ep = new double[mr * nc], s = new double[Math.max(mr, nc)];
                for (int j = 0; j < nc; j++) {
                    if (p[j]) System.arraycopy(e, j * mr, ep, mr * np++, mr);
                }
                s[mr - 1] = 1;
                Dgels.dgels("N", mr, np, 1, ep, 0, mr, s, 0, s.length, new double[2 * (mr + nc)], 0, 2 * (mr + nc), new intW(0));
                alpha = 1;
                for (int j = 0, k = 0; j < nc; j++) {
                    // Fraction of the step at which the first passive z reaches zero; z = 0.4 and
                    // s = -0.1 give 0.8.
                    if (p[j] && s[k] < 0) alpha = Math.min(alpha, z[j] / (z[j] - s[k]));
                    if (p[j]) k++;
                }
                for (int j = 0, k = 0; j < nc; j++) {
                    if (!p[j]) continue;
                    z[j] += alpha * (s[k++] - z[j]);
                    // alpha is 1 only when no s is negative, so nothing leaves the passive set
                    // then.
                    if (alpha < 1 && z[j] <= 1e-15) {
                        p[j] = false;
                        z[j] = 0;
                    }
                }
            }
        }
    }
}
