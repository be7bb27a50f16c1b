/* Stand-in for the HR framework's base plugin of a basedata list. */
package kd.hr.hbp.formplugin.web;

public class HRDataBaseList extends HRCoreBaseBillList {
}
