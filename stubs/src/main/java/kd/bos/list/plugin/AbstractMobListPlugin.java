// Stand-in for the host platform (no registry serves it): the base of a mobile list plug-in.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractMobListPlugin extends AbstractFormPlugin {
}
