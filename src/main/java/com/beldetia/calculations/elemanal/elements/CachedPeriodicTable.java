/*
 * Builds chemical element and isotope values from the static PeriodicSystem data. Each is an
 * anonymous ChemicalElement or Isotope that captures the atomic number, the charge and the
 * looked-up mass. Symbol lookup goes through findAtomicNumber. The symbols D and T are routed to
 * the hydrogen isotopes of mass number 2 and 3, and unknown symbols become an inert placeholder
 * element. isotopes enumerates the mass numbers PeriodicSystem lists for an element and builds
 * each one through getIsotope, carrying over the element's charge.
 */
package com.beldetia.calculations.elemanal.elements;

import beldetia.struc.PeriodicSystem;

import com.beldetia.calculations.elemanal.elements.collectors.ChemicalElementCollector;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.Set;

public class CachedPeriodicTable implements PeriodicTable {

    @Override
    public ChemicalElement getElement(final int atomicNumber, final int charge) {
        // Mass and its precision are read once here and captured by the returned object, while the
        // symbol is looked up again on every chemicalSymbol call.
        final double mass = PeriodicSystem.getMass(atomicNumber);
        final int massScale = PeriodicSystem.getMassPrecision(atomicNumber);

        return new ChemicalElement() {

            @Override
            public int atomicNumber() {
                return atomicNumber;
            }

            public String chemicalSymbol() {
                return PeriodicSystem.getSymbol(atomicNumber);
            }

            public BigDecimal mass() {
                // valueOf converts the double through its string form, and the result is then
                // given massScale decimal places.
                return BigDecimal.valueOf(mass).setScale(massScale);
            }

            @Override
            public int charge() {
                return charge;
            }

        };
    }

    public ChemicalElement getElement(final String symbol, final int charge) {
        Preconditions.checkNotNull(symbol);

        // D and T bypass the symbol lookup and become hydrogen isotopes, so getElement("D", 1)
        // yields an Isotope of mass number 2 with charge 1.
        if (symbol.equals("D")) {
            return getIsotope(1, 2, charge);
        } else if (symbol.equals("T")) {
            return getIsotope(1, 3, charge);
        }

        try {
            return getElement(findAtomicNumber(symbol), charge);
        } catch (IllegalArgumentException iae) {
            return new ChemicalElement() {
                @Override
                public int atomicNumber() {
                    return 0;
                }

                public BigDecimal mass() {
                    return BigDecimal.ZERO;
                }

                public String chemicalSymbol() {
                    return symbol;
                }

                @Override
                public int charge() {
                    return 0;
                }

                // The empty override means any collector visiting this placeholder receives
                // nothing from it.
                public void accept(ChemicalElementCollector<?> collector, BigDecimal multiplier) {
                    //do nothing
                }
            };
        }
    }

    @Override
    public Isotope getIsotope(final int atomicNumber, final int massNumber, final int charge) {
        final double mass = PeriodicSystem.getMass(atomicNumber, massNumber);
        final int massScale = PeriodicSystem.getMassPrecision(atomicNumber, massNumber);

        return new Isotope() {
            @Override
            public int atomicNumber() {
                return atomicNumber;
            }

            public int massNumber() {
                return massNumber;
            }

            public String chemicalSymbol() {
                return PeriodicSystem.getSymbol(atomicNumber);
            }

            public BigDecimal mass() {
                return BigDecimal.valueOf(mass).setScale(massScale);
            }

            @Override
            public int charge() {
                return charge;
            }

            public BigDecimal abundance() {
                // Unlike mass, abundance is fetched from PeriodicSystem on each call rather than
                // captured up front.
                return BigDecimal.valueOf(PeriodicSystem.getAbundance(atomicNumber, massNumber));
            }
        };
    }

    public int findAtomicNumber(String symbol) {
        return PeriodicSystem.findAtomicNumber(symbol);
    }

    public Set<Isotope> isotopes(ChemicalElement element) {
        ImmutableSet.Builder<Isotope> isotopes = ImmutableSet.builder();
        int atomicNumber = element.atomicNumber();

        // j is a position in PeriodicSystem's isotope list for this atomic number, and it is
        // translated to a mass number before the isotope is built.
        for (int j = 0; j < PeriodicSystem.getIsotopeCount(atomicNumber); j++) {
            int massNumber = PeriodicSystem.getIsotope(atomicNumber, j);
            isotopes.add(getIsotope(atomicNumber, massNumber, element.charge()));
        }

        return isotopes.build();
    }
}
