package com.albelix.home;

/**
 * How the home screen lays out its modules.
 */
public class HomeLayout {
}
