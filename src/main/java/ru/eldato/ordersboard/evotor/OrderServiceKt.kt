package ru.eldato.ordersboard.evotor
