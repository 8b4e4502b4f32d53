/*
 * Empty model class; it declares no fields or methods.
 */
package cn.selnorex.pedometer.model;

public class SportsData {
}
