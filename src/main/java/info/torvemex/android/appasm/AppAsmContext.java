/*
 * Builds a bean registry entirely in the constructor, through five steps that share the instance's
 * lists and maps. Definitions are indexed either by target class or by target name. Application
 * objects are indexed as instances by their runtime class.
 */
package info.torvemex.android.appasm;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AppAsmContext {
    final List<Application>           applicationList          = new ArrayList<>();
    final List<BeanDefinition>        beanDefinitionList       = new ArrayList<>();
    final DAG                         beanDefinitionDag        = new DAG();
    final Map<Class, TypeBeanDefinition>    beanDefinitionTypeMap    = new HashMap<>();
    final Map<String, NameBeanDefinition>   beanDefinitionNameMap    = new HashMap<>();
    final Map<Class, DAG>             targetClassBeanDefinitionMap = new HashMap<>();
    final Map<Class, Object>          beanDefinitionInstanceMap    = new HashMap<>();

    /**
     * The order matters. The two fill steps iterate beanDefinitionList and applicationList, so
     * they must run after the init steps that populate those lists.
     */
    public AppAsmContext() {
        initApplication();
        initBeanDefinition();
        linkBeanDefinition();
        fillBeanDefinitionMap();
        fillBeanDefinitionInstanceMap();
    }

    private void fillBeanDefinitionMap() {
        for (BeanDefinition beanDefinition : beanDefinitionList) {
            // A definition that is neither a type nor a name definition stays in the list but
            // enters neither map.
            if (beanDefinition instanceof TypeBeanDefinition) {
                TypeBeanDefinition typeBeanDefinition = ((TypeBeanDefinition) beanDefinition);
                // If two definitions share a target class, the later one replaces the earlier in
                // the map, while the list keeps both.
                beanDefinitionTypeMap.put(typeBeanDefinition.getTargetClass(), typeBeanDefinition);
            } else if (beanDefinition instanceof NameBeanDefinition) {
                NameBeanDefinition nameBeanDefinition = ((NameBeanDefinition) beanDefinition);
                beanDefinitionNameMap.put(nameBeanDefinition.getTargetName(), nameBeanDefinition);
            }
        }
    }

    private void fillBeanDefinitionInstanceMap() {
        for (Application app : applicationList) {
            // Keyed by the concrete runtime class, so a second application of the same class
            // overwrites the first.
            beanDefinitionInstanceMap.put(app.getClass(), app);
        }
    }

    private void initApplication() {
    }
    private void initBeanDefinition() {
    }
    private void linkBeanDefinition() {
    }
}
