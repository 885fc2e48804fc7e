; The stand-in server's guide: how to play Dots. A tap closes it.
extern initialize 3
extern paint 4
extern touch 5
    pushc16 initialize
    store8 3
    pushc16 paint
    store8 4
    pushc16 touch
    store8 5
    halt
initialize:
    ldci -1
    return
paint:
    builtin 44 0            ; setbuffer: the screen
    pop
    ldci 0x203050
    builtin 48 1
    pop
    gpushc 0
    gpushc 0
    ldcs 480
    ldcs 480
    builtin 56 4
    pop
    ldci 0xffffff
    builtin 48 1
    pop
    strl "How to play: tap to move the dot."
    gpushc 10
    ldcs 200
    builtin 62 3
    pop
    gpushc 0
    return
touch:
    builtin 93 0            ; exit
    pop
    gpushc 0
    return
