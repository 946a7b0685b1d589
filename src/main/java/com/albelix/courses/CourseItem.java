package com.albelix.courses;

/**
 * One course of the course list.
 */
public class CourseItem {
}
