/*
 * Mutable holder of three values of independent types, with public fields.
 */
package app.webapp.ui;

public class Triple<First, Second, Third> {
  public First first;
  public Second second;
  public Third third;
  public Triple(First first, Second second, Third third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }
}
