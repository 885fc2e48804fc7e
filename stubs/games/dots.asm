; Dots, the stand-in server's game: a red dot follows the player's taps, each tap goes to the
; room, and the room's echo moves a blue square. Corners: top left asks to quit (alertquit), top
; right quits (quitgame), bottom left asks to play again (alert), bottom right exits; the left and
; right edges' middles set and drop the player's name label, the top middle shows the player's page.
; globals: 3-10 and 18 functions, 11 12 dot, 13 font, 14 images, 15 moves, 16 last other command,
; 17 ticks, 19 data asked, 20 21 echo, 22 joined, 23 left, 25 score, 26 name, 27 scratch, 28 answer
extern initialize 3
extern start 4
extern execute 5
extern paint 6
extern oncmd 7
extern touch 8
extern join 9
extern leave 10
extern alertClicked 18
extern untouch 29
    pushc16 initialize
    store8 3
    pushc16 start
    store8 4
    pushc16 execute
    store8 5
    pushc16 paint
    store8 6
    pushc16 oncmd
    store8 7
    pushc16 touch
    store8 8
    pushc16 join
    store8 9
    pushc16 leave
    store8 10
    pushc16 alertClicked
    store8 18
    pushc16 untouch
    store8 29
    halt
initialize:                 ; -1 once the font and the images are loaded
    loadi8 19
    tjmp16 asked
    gpushc 1
    store8 19
    strl "dots.fnt"
    strl "dots.cng"
    builtin 41 2            ; request data
    pop
asked:
    loadi8 13
    tjmp16 havefont
    strl "dots.fnt"
    builtin 42 1            ; data
    store8 27
    loadi8 27
    fjmp16 havefont
    loadi8 27
    builtin 76 1            ; loadfnt
    store8 13
havefont:
    loadi8 14
    tjmp16 haveimages
    strl "dots.cng"
    builtin 42 1
    store8 27
    loadi8 27
    fjmp16 haveimages
    loadi8 27
    builtin 72 1            ; cng
    store8 14
haveimages:
    loadi8 13
    fjmp16 loading
    loadi8 14
    fjmp16 loading
    gpushc 0
    ldcs 300
    ldcs 320
    ldcs 120
    gpushc 14
    ldci 0xff888888
    ldcs 200
    ldci 0xffff0000
    ldci 0xff0000ff
    builtin 89 9            ; setcontent: the chat's place and colours
    pop
    ldci -1
    return
loading:
    gpushc 50
    return
start:
    ldcs 160
    store8 11
    ldcs 240
    store8 12
    gpushc 0
    store8 15
    gpushc 0
    store8 17
    gpushc 0
    builtin 99 1            ; getname
    store8 26
    strl "ready"
    builtin 92 1            ; send table
    pop
    gpushc 0
    return
execute:
    loadi8 17
    gpushc 1
    add
    store8 17
    loadi8 25
    tjmp16 scored
    gpushc 0
    builtin 88 1            ; getscore
    store8 27
    loadi8 27
    ldci -1000000
    ne
    fjmp16 scored
    loadi8 27
    store8 25
scored:
    gpushc 0
    return
paint:
    builtin 44 0            ; setbuffer: the screen
    pop
    ldci 0xffffff
    builtin 48 1            ; setcolor
    pop
    gpushc 0
    gpushc 0
    ldcs 480
    ldcs 480
    builtin 56 4            ; fillrect
    pop
    ldci 0xff0000
    builtin 48 1
    pop
    loadi8 11
    gpushc 10
    sub
    loadi8 12
    gpushc 10
    sub
    gpushc 20
    gpushc 20
    builtin 56 4
    pop
    loadi8 20
    fjmp16 noecho
    ldci 0x0000ff
    builtin 48 1
    pop
    loadi8 20
    gpushc 20
    add
    loadi8 21
    gpushc 10
    sub
    gpushc 20
    gpushc 20
    builtin 56 4
    pop
noecho:
    loadi8 13
    builtin 59 1            ; setfont
    pop
    strl "Dots"
    gpushc 10
    gpushc 10
    builtin 62 3            ; drawstr
    pop
    builtin 59 0
    pop
    loadi8 14
    gpushc 0
    ldcs 280
    gpushc 10
    gpushc 0
    builtin 65 5            ; drawimageclip
    pop
    gpushc 0
    return
oncmd:                      ; [x, y] from the room moves the blue square; others are kept
    loadi8 -1
    builtin 10 1            ; len
    gpushc 2
    eq
    fjmp16 other
    loadi8 -1
    gpushc 0
    index
    store8 20
    loadi8 -1
    gpushc 1
    index
    store8 21
    gpushc 0
    return
other:
    loadi8 -1
    store8 16
    gpushc 0
    return
join:
    loadi8 -1
    store8 22
    gpushc 0
    return
leave:
    loadi8 -1
    store8 23
    gpushc 0
    return
alertClicked:               ; (tag, button index, label)
    loadi8 -2
    store8 28
    gpushc 0
    return
untouch:
    loadi8 -1
    loadi8 -2
    builtin 84 2            ; send game
    pop
    gpushc 0
    return
touch:                      ; (x, y)
    loadi8 -2
    gpushc 40
    lt
    fjmp16 nottop
    loadi8 -1
    gpushc 40
    lt
    fjmp16 nottopleft
    loadi8 15
    builtin 94 1            ; alertquit
    pop
    gpushc 0
    return
nottopleft:
    loadi8 -1
    ldcs 280
    gt
    fjmp16 topmiddle
    strl "halloffame_only?gid=1&score="
    loadi8 15
    builtin 4 1             ; the moves, as hex digits
    add
    builtin 97 1            ; quitgame
    pop
    gpushc 0
    return
topmiddle:
    gpushc 0
    builtin 91 1            ; showhtml
    pop
    gpushc 0
    return
nottop:
    loadi8 -2
    ldcs 440
    gt
    fjmp16 notbottom
    loadi8 -1
    gpushc 40
    lt
    fjmp16 bottomright
    strl "again"
    strl "Play again?"
    gpushc 0
    strl "Yes"
    strl "No"
    builtin 96 5            ; alert
    pop
    gpushc 0
    return
bottomright:
    builtin 93 0            ; exit
    pop
    gpushc 0
    return
notbottom:
    loadi8 -1
    gpushc 40
    lt
    fjmp16 notleft
    gpushc 0
    gpushc 10
    gpushc 60
    gpushc 14
    ldci 0xff000000
    gpushc 0
    ldcs 100
    gpushc 20
    builtin 87 8            ; setname
    pop
    gpushc 0
    return
notleft:
    loadi8 -1
    ldcs 280
    gt
    fjmp16 move
    gpushc 0
    builtin 95 1            ; dropname
    pop
    gpushc 0
    return
move:
    loadi8 -1
    store8 11
    loadi8 -2
    store8 12
    loadi8 15
    gpushc 1
    add
    store8 15
    loadi8 -1
    loadi8 -2
    builtin 43 2            ; send room
    pop
    gpushc 0
    return
