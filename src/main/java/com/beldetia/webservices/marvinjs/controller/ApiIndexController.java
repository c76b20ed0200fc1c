/*
 * Redirects GET requests on /api to the API index page.
 */
package com.beldetia.webservices.marvinjs.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.view.RedirectView;

@Controller
@RequestMapping("/api")
public class ApiIndexController {

    @GetMapping
    public RedirectView getIndex() {
        // The browser receives a redirect and then requests /api/index.html itself.
        return new RedirectView("/api/index.html");
    }

}
