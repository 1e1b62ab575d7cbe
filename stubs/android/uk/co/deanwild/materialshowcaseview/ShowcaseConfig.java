// Stand-in for materialshowcaseview's ShowcaseConfig: the pause between the items of a sequence.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    long delay;

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
